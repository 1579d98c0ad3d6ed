/*
 * Shows a list of named entries passed in an argument bundle, optionally sorted, styled and
 * editable. setArguments must run before onCreateView, because onCreateView builds the adapter
 * over the items list it reads. Add, edit and delete change that shared list in place, then
 * refreshList re-sorts it and notifies the adapter. Tapping an entry returns its index and the
 * whole list, including any edits, to the calling activity and finishes it. A long press and the
 * detail icon on each row open the same Edit/Delete menu.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListViewFragment extends android.support.v4.app.Fragment {
  ItemAdapter adapter;
  FloatingActionButton addButton;
  ListView listView;
  /**
   * Shared with the adapter. It is the list returned as the "items" result.
   */
  ArrayList<NamedEntry> items;
  /**
   * Rebuilt on each menu open. Index 0 is Edit and 1 is Delete, matching the `which` values
   * handled in showItemMenu.
   */
  private ArrayList<String> labels;
  private ArrayList<Integer> iconIds;

  String title = "";
  String type = "";
  int startIndex = 0;
  int fontSize = 18;
  boolean alphabetical = false;
  boolean canEdit = false;
  boolean fastScroll = false;
  /**
   * A color of 0 means unset, so a color that parses to 0, such as "#00000000", is treated as
   * unset too.
   */
  int textColor = 0;
  int backgroundColor = 0;
  /**
   * Used only as a nonzero flag in getView; the divider drawn there comes from the divider_dark
   * resource.
   */
  int dividerColor = 0;

  // Builds the list, the toolbar and the add button.
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View retval = inflater.inflate(R.layout.fragment_listview, container, false);


    listView = (ListView) retval.findViewById(R.id.listView);
    listView.setFastScrollEnabled(fastScroll);
    if (backgroundColor!=0) {
      listView.setBackgroundColor(backgroundColor);
    }

    Toolbar toolbar = (Toolbar) retval.findViewById(R.id.toolbar);
    ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
    android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(title);
    }

    addButton = (FloatingActionButton) retval.findViewById(R.id.floatingActionButton);
    addButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddDialog();
      }
    });

    // items must already hold the list read in setArguments(Bundle). The adapter shares that list, so
    // in-place changes only need notifyDataSetChanged.
    adapter = new ItemAdapter(getActivity(), R.layout.listviewitem, items);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent();
        // The index is the position in the current order, which is the sorted order when
        // alphabetical is on.
        intent.putExtra("selectedIndex", position);
        intent.putExtra("items", items);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returning true consumes the long press even when editing is off, so the press then does
        // nothing.
        if (!canEdit) return true;
        showItemMenu(position);
        return true;
      }
    });

    listView.setSelection(startIndex);

    refreshList();

    return retval;
  }

  // Reads the list settings and items from the given bundle.
  @Override
  public void setArguments(Bundle bundle) {
    // kept by the fragment, so a fragment restored after a rotation reads them again
    super.setArguments(bundle);
    // Each flag can only be switched on here; a missing or false value keeps the current setting.
    if (bundle.getBoolean("alphabetical", false)) {
      alphabetical = true;
    }
    if (bundle.getBoolean("canEdit", false)) {
      canEdit = true;
    }
    if (bundle.getBoolean("fastScroll", false)) {
      fastScroll = true;
    }

    String temp = bundle.getString("title");
    if (temp != null) {
      title = temp;
    }
    temp = bundle.getString("type");
    if (temp != null) {
      type = temp;
    }

    // getInt returns 0 for a missing key, so only positive values replace the defaults of 0 and
    // 18.
    int i = bundle.getInt("startIndex");
    if (i > 0) {
      startIndex = i;
    }
    i = bundle.getInt("fontSize");
    if (i > 0) {
      fontSize = i;
    }

    temp = bundle.getString("color", "");
    if (!temp.isEmpty()) {
      // Color.parseColor throws IllegalArgumentException on a malformed string such as "red1".
      textColor = Color.parseColor(temp);
    }

    temp = bundle.getString("backgroundColor", "");
    if (!temp.isEmpty()) {
      backgroundColor = Color.parseColor(temp);
      // Only the exact string "#000000" enables the divider; "#000" or "#FF000000" does not.
      if (temp.equals("#000000")) {
        dividerColor = Color.parseColor("#404040");
      }
    }

    items = (ArrayList<NamedEntry>)bundle.getSerializable("items");
  }

  void refreshList() {
    if (alphabetical) {
      // Sorting is case-insensitive and stable, so ["beta", "Alpha"] becomes ["Alpha", "beta"],
      // and entries that differ only in case keep their order.
      Collections.sort(items, new Comparator<NamedEntry>() {
        @Override
        public int compare(final NamedEntry object1, final NamedEntry object2) {
          return compareItems(object1, object2);
        }
        public int compareItems(final NamedEntry object1, final NamedEntry object2) {
          return object1.name.compareToIgnoreCase(object2.name);
        }});
    }
    // Needed after every in-place change, because the adapter holds the same list object.
    adapter.notifyDataSetChanged();
  }

  void showItemMenu(final int position) {
    // Also guards the detail icon, which keeps its click listener while hidden.
    if (!canEdit) return;

    labels = new ArrayList<>();
    iconIds = new ArrayList<>();

    labels.add("Edit");
    iconIds.add(R.drawable.detail_rename);
    labels.add("Delete");
    iconIds.add(R.drawable.detail_delete);

    new AlertDialog.Builder(getActivity())
        .setAdapter(new IconListAdapter(getActivity(), labels, iconIds), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The position was captured when the menu opened and indexes the list as it stood
            // then.
            if (which==0) {
              showEditDialog(position);
            } else if (which==1) {
              deleteItem(position);
            }
          }})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .show();
  }

  void showAddDialog() {
    final EditText input = new EditText(getActivity());
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

    new AlertDialog.Builder(getActivity())
        .setTitle(String.format("New %s", type))
        .setView(input)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The entry is trimmed, so "  Bob " is stored as "Bob".
            String newItem = input.getText().toString().trim();
            if (!newItem.isEmpty()) {

              for(NamedEntry entry : items ) {
                // The duplicate check is exact and case-sensitive, so "Bob" and "bob" can both be
                // added, although both display as "BOB".
                if (entry.name.equals(newItem)) {
                  FileUtils.showMessageDialog(getActivity(), String.format("Duplicate %s", type), String.format("%s already exists.", type));
                  return; // dup
                }
              }

              items.add(new NamedEntry(newItem));
              refreshList();
            } else {
              FileUtils.showMessageDialog(getActivity(), String.format("New %s", type), "Text cannot be empty.");
            }
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    }).show();
  }

  void showEditDialog(final int position) {
    final EditText input = new EditText(getActivity());
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
    input.setText(items.get(position).name);
    // Places the cursor after the existing text.
    input.setSelection(items.get(position).name.length());

    new AlertDialog.Builder(getActivity())
        .setTitle(String.format("Edit %s", type))
        .setView(input)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            NamedEntry newItem = new NamedEntry(input.getText().toString().trim());
            if (!newItem.name.isEmpty()) {
              // The entry is replaced at the same index, and the re-sort in refreshList may then
              // move it.
              items.set(position, newItem);
              refreshList();
            } else {
              FileUtils.showMessageDialog(getActivity(), String.format("Edit %s", type), "Text cannot be empty.");
            }
          }})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .show();
  }

  void deleteItem(final int position) {
    // Removes by index, shifting every later entry down by one before the list is re-sorted.
    items.remove(position);
    refreshList();
  }

  /*
   * Adapter - Start
   */
  private class ItemAdapter extends ArrayAdapter<NamedEntry> {
    Context context;
    int layoutResId;
    List<NamedEntry> items;

    ItemAdapter(Context context, int layoutResId, List<NamedEntry> objects) {
      super(context, layoutResId, objects);
      this.context = context;
      this.layoutResId = layoutResId;
      this.items = objects;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row when one is given; otherwise a new row is inflated from layoutResId.
      View row = convertView;
      if(row == null) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        row = inflater.inflate(layoutResId, parent, false);
      }
      TextView textView = (TextView) row.findViewById(R.id.textView);
      // Names are shown in upper case, but the stored name keeps its case.
      textView.setText(items.get(position).name.toUpperCase());
      // The size is in scaled pixels, so it follows the user's font-size setting.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
      if (textColor!=0) {
        textView.setTextColor(textColor);
      }
      if (backgroundColor!=0) {
        textView.setBackgroundColor(backgroundColor);
      }
      if (dividerColor!=0) {
        // This sets the divider on the whole list and runs again for every row drawn.
        listView.setDivider(new ColorDrawable(android.support.v4.content.ContextCompat.getColor(context, R.color.divider_dark)));
        listView.setDividerHeight(1);
      }
      ImageView moreIcon = (ImageView)row.findViewById(R.id.detail);
      // INVISIBLE keeps the icon's space in the row, so row layouts line up whether or not editing
      // is allowed.
      if (!canEdit) moreIcon.setVisibility(View.INVISIBLE);
      moreIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Uses the position this row was bound to; a recycled row gets a new listener on the
          // next getView call.
          showItemMenu(position);
        }
      });

      return row;
    }

  }
}
