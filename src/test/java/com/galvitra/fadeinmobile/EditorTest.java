/*
 * Drives ScriptActivity end to end under Robolectric, launched the same way the document list
 * launches it. Each test first calls open, which builds FileActivity, taps the sample and starts
 * the editor with the intent the list produced, then takes the page's JsBridge for scripting.
 * Every helper finishes with settle, which idles the main looper so callbacks posted by the page
 * or the activity have run before anything is asserted. child and result start a sub-activity from
 * the intent ScriptActivity asked for and hand its result back. saved reads the document's files
 * from the data dir, so tests can check what reached storage after a pause, a stop or the autosave
 * timer.
 */
package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor's jobs through ScriptActivity, opened the way the document list opens the sample
 * document, on the HtmlUnit WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
    /**
     * The document name the list shows and the editor saves under; saved appends ".html" or
     * ".data" to it.
     */
    private static final String DOC = "Screenplay Sample";

    /**
     * Kept so tests can drive the lifecycle themselves, since pausing and stopping the editor is
     * what writes the document.
     */
    private ActivityController<ScriptActivity> controller;
    private ScriptActivity activity;
    /**
     * Scripts evaluated through this bridge come back as strings, which is why numeric results
     * such as lengths are compared with text like "2".
     */
    private JsBridge page;

    /** Starts the document list, taps the sample and starts the editor with the intent it built. */
    private void open(boolean inline, boolean readOnly)
    {
        // AsyncTask background work then runs on the calling thread, so the sample is installed
        // before the list is read, and its results arrive on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Written before the list starts, because the intent the list builds carries the inline
        // flag taken from this setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("inline_editing", inline).commit();
        FileActivity files = Robolectric.buildActivity(FileActivity.class).setup().get();
        // Without this idle the list adapter may still be empty and the click on position 0 would
        // have no row to act on.
        settle();
        ((ListView) files.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Robolectric records the start rather than launching anything, so the intent can be
        // amended and started by hand.
        Intent intent = shadowOf(files).getNextStartedActivity();
        if (readOnly)
        {
            // as openScript builds it for a locked document
            intent.putExtra("readOnly", true).putExtra("inline", false);
        }
        // setup runs create, start, resume and visible, so the page is already loading when the
        // bridge is fetched.
        controller = Robolectric.buildActivity(ScriptActivity.class, intent).setup();
        activity = controller.get();
        page = ((ScriptWebView) activity.findViewById(R.id.webView)).jsInterface;
        // Lets the page load and the callbacks it sends to the activity finish, so the first js
        // call sees the rendered document.
        settle();
    }

    private static void settle()
    {
        // idle only runs tasks due at the current clock time; delayed work such as autosave or
        // hiding the progress bar needs idleFor to advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String js(String script)
    {
        // Settling after the evaluation lets any message the script sent back to the activity be
        // handled before the caller asserts.
        String result = page.getEval(script);
        settle();
        return result;
    }

    private void tap(String selector)
    {
        // The click also selects the paragraph in the page, which is what later edit, style and
        // menu actions act on.
        js("$('" + selector + "').click().length");
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private void click(int id)
    {
        view(id).performClick();
        settle();
    }

    private void menu(int id)
    {
        // Goes through the activity's options-item handling, the same path as a real menu tap.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private EditText editor()
    {
        return (EditText) view(R.id.editText);
    }

    private static AlertDialog dialog()
    {
        // Takes the most recently shown dialog, so each helper must be called right after the
        // action that opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message()
    {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String saved(String ext)
    {
        // Reads straight from AppState's data dir, so only content that has already been written
        // to disk is seen.
        return FileUtils.readFile(new File(AppState.getInstance().dataDir, DOC + ext).getPath());
    }

    /** Starts the activity ScriptActivity asked for, with the intent it built. */
    private <T extends Activity> T child(Class<T> type, Intent intent)
    {
        // Checking the target first means a wrong intent fails with a clear message instead of a
        // build or cast error.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return child;
    }

    /** Hands the finished child's result back to ScriptActivity. */
    private void result(Activity child, Intent intent)
    {
        // A child that has not called finish has no result to deliver; receiveResult passes its
        // code and intent to ScriptActivity as the answer to the given request.
        assertTrue(child.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    private void editAndFinish(String selector, String text)
    {
        // Select a paragraph, open the edit field, replace its text, then press back, which writes
        // the edit into the page and closes the field.
        tap(selector);
        click(R.id.editButton);
        editor().setText(text);
        activity.onBackPressed();
        settle();
    }

    @Test
    public void openShowsThePageAndLeavingSavesTheChange() throws Exception
    {
        open(false, false);
        assertEquals(DOC, activity.getSupportActionBar().getTitle());
        assertEquals("INT. LIGHTHOUSE - NIGHT", js("$('p.SceneHeading').text()"));
        // Advances the clock two seconds so the delayed hiding of the progress bar has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        // Opening and reading alone must not stamp an edit time; only the edit below does.
        assertFalse(new JSONObject(saved(".data")).has("editTime"));

        editAndFinish("p.Shot", "CLOSE ON THE LAMP");
        // Pausing and stopping is what writes both the page and the edit time to storage.
        controller.pause().stop();
        assertTrue(saved(".html").contains("<p class=\"Shot\">CLOSE ON THE LAMP</p>"));
        assertTrue(new JSONObject(saved(".data")).has("editTime"));
    }

    @Test
    public void readOnlyDocumentShowsButIsNotWritten()
    {
        // Passing true adds the read-only extras that a locked document's intent carries.
        open(false, true);
        assertEquals(DOC + " (read-only)", activity.getSupportActionBar().getTitle());
        assertEquals("Read-only", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.editButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sceneListButton).getVisibility());
        // Snapshot taken before any attempt to change the document, compared again after the stop
        // below.
        String html = saved(".html");

        // A note is shown read-only, and what is typed there does not come back.
        tap("p.Action");
        menu(R.id.action_note);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditTextActivity note = child(EditTextActivity.class, intent);
        ((EditText) note.findViewById(R.id.editText)).setText("changed");
        note.onBackPressed();
        // A note opened read-only returns cancelled even after typing, so the paragraph's note
        // stays empty.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
        result(note, intent);
        assertEquals("", js("getNoteText()"));

        controller.pause().stop();
        // Stopping the editor leaves a read-only document's file byte for byte as it was.
        assertEquals(html, saved(".html"));
    }

    @Test
    public void enterAndTabStartTheNextParagraphInTheFollowingStyle()
    {
        open(false, false);
        tap("p.Character");
        click(R.id.editButton);
        // The edit field starts with the selected paragraph's text.
        assertEquals("MARA", editor().getText().toString());

        // Enter after a Character starts a Dialogue paragraph after it
        editor().getText().append("\n");
        settle();
        assertEquals(View.VISIBLE, editor().getVisibility());
        // The newline does not stay in the field: the paragraph is committed and the field is
        // emptied for the new Dialogue paragraph.
        assertEquals("", editor().getText().toString());
        assertEquals("Dialogue", js("$('p.Character').next()[0].className"));

        // Tab in Dialogue starts a Parenthetical
        editor().getText().append("Wait.");
        // As with Enter, the tab ends the current paragraph, keeping "Wait." as Dialogue, and
        // starts a Parenthetical.
        editor().getText().append("\t");
        settle();
        assertEquals("Wait.", js("$('p.Character').next().text()"));
        assertEquals("Parenthetical", js("getCurrentStyle()"));
        editor().setText("(beat)");
        activity.onBackPressed();
        settle();
        // The three paragraphs after the Character are the Dialogue, the new Parenthetical, and
        // the paragraph that already followed the Character in the sample.
        assertEquals("Wait.|(beat)|(to herself)",
                js("$('p.Character').nextAll().slice(0, 3).map(function () { return $(this).text() }).get().join('|')"));
    }

    @Test
    public void styleButtonsSetTheEditedParagraphsStyle()
    {
        open(false, false);
        tap("p.Action");
        click(R.id.editButton);
        // While a paragraph is being edited in modal mode, the style toolbar replaces the modal
        // one.
        assertEquals(View.VISIBLE, view(R.id.styleToolbar).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.modalToolbar).getVisibility());
        assertEquals("S", ((Button) view(R.id.sceneButton)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.formatButton).getVisibility());

        // Choosing Character shows the character list button and hides the format button for that
        // style.
        click(R.id.characterButton);
        assertEquals("Character", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.characterListButton).getVisibility());
        assertEquals(View.GONE, view(R.id.formatButton).getVisibility());
        activity.onBackPressed();
        settle();
        // The count includes the Action paragraph that has just been restyled as Character.
        assertEquals("2", js("$('p.Character').length"));
        assertEquals(View.VISIBLE, view(R.id.modalToolbar).getVisibility());
    }

    @Test
    public void formatDialogMarksTheSelection()
    {
        open(false, false);
        tap("p.Action");
        click(R.id.editButton);
        editor().setText("Rain falls hard");
        // Each selection is taken from the text as it stands after the previous mark. "Rain" is 0
        // to 4; bolding adds four asterisks, so "falls" moves to 9 to 14; italics add two more, so
        // "hard" is at 17 to 21.
        String[] marks = {"**Rain** falls hard", "**Rain** *falls* hard", "**Rain** *falls* _hard_"};
        int[][] selections = {{0, 4}, {9, 14}, {17, 21}};
        for (int i = 0; i < 3; i++)
        {
            editor().setSelection(selections[i][0], selections[i][1]);
            click(R.id.formatButton);
            // In modal editing the format dialog has four items, and item i applies mark i.
            assertEquals(4, shadowOf(dialog()).getItems().length);
            shadowOf(dialog()).clickOnItem(i);
            assertEquals(marks[i], editor().getText().toString());
        }
        click(R.id.formatButton);
        // Item 3 wraps the whole text in the centering markers, not just a selection.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(">**Rain** *falls* _hard_<", editor().getText().toString());

        activity.onBackPressed();
        settle();
        // On commit the markers become b, i and u tags, and the surrounding brackets become
        // centered alignment.
        assertEquals("<b>Rain</b> <i>falls</i> <u>hard</u>", js("$('p.Action').html()"));
        assertEquals("center", js("$('p.Action')[0].style.textAlign"));
        // a bold word that ends the paragraph
        assertEquals("MARA <b>runs</b>", activity.normalizeSpans("MARA <span style=\"font-weight: bold;\">runs</span>"));
    }

    @Test
    public void menuFinishesTheEditThenCopiesPastesCombinesUndoesAndRedoes()
    {
        open(false, false);
        // With no history yet, undo only shows a toast.
        menu(R.id.action_undo);
        assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());

        tap("p.Shot");
        click(R.id.editButton);
        editor().setText("CLOSE ON THE LAMP");
        // Copying from the menu first ends the open edit, which is why the field is hidden
        // afterwards.
        menu(R.id.action_copy_element);
        assertEquals(View.INVISIBLE, editor().getVisibility());
        assertEquals("Element copied", ShadowToast.getTextOfLatestToast());
        menu(R.id.action_paste_element);
        // The copy is pasted as a new paragraph after the current one, so two Shot paragraphs now
        // hold the same text.
        assertEquals("CLOSE ON THE LAMP|CLOSE ON THE LAMP", js("$('p.Shot').map(function () { return $(this).text() }).get().join('|')"));

        // Combine joins the current paragraph with the next one, here the Transition, with a space
        // between them.
        menu(R.id.action_combine_elements);
        assertEquals("CLOSE ON THE LAMP CUT TO:", js("$('p.Shot').eq(1).text()"));
        menu(R.id.action_undo);
        // Undo brings the Transition back; redo removes it again; a second redo has nothing left
        // to redo.
        assertEquals("1", js("$('p.Transition').length"));
        menu(R.id.action_redo);
        assertEquals("0", js("$('p.Transition').length"));
        menu(R.id.action_redo);
        assertEquals("Nothing to redo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sceneListPicksAHeading()
    {
        open(false, false);
        tap("p.Transition");
        click(R.id.sceneListButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListViewActivity scenes = child(ListViewActivity.class, intent);
        // The scene list is only for picking, so its add button is hidden.
        assertEquals(View.GONE, scenes.findViewById(R.id.floatingActionButton).getVisibility());
        ListView list = (ListView) scenes.findViewById(R.id.listView);
        assertEquals("INT. LIGHTHOUSE - NIGHT", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString());

        // Picking a heading moves the page's current paragraph to that heading.
        shadowOf(list).performItemClick(0);
        result(scenes, intent);
        assertEquals("SceneHeading", js("getCurrentStyle()"));

        // turned, the list is made again; Up still hands the items back
        ListViewActivity turned = Robolectric.buildActivity(ListViewActivity.class, intent).setup().recreate().get();
        shadowOf(turned).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
        assertEquals(1, ((List<?>) shadowOf(turned).getResultIntent().getSerializableExtra("items")).size());
    }

    private ListView list(Activity child)
    {
        return (ListView) child.findViewById(R.id.listView);
    }

    private String names(Activity child)
    {
        ListView list = list(child);
        StringBuilder names = new StringBuilder();
        // Each row is rendered from the adapter and its text is followed by '|', so a single item
        // reads "MARA|".
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText()).append('|');
        }
        return names.toString();
    }

    /** Types into the list's add or edit dialog and presses OK. */
    private void enter(String text)
    {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void itemMenu(Activity child, int position, int which)
    {
        // Each row's detail view opens a menu dialog; the tests use item 0 to edit and item 1 to
        // delete.
        list(child).getAdapter().getView(position, null, list(child)).findViewById(R.id.detail).performClick();
        shadowOf(dialog()).clickOnItem(which);
        settle();
    }

    @Test
    public void characterListAddsEditsDeletesAndInsertsThePick()
    {
        open(false, false);
        tap("p.Character");
        click(R.id.editButton);
        // With the whole text selected, the pick replaces the text instead of being inserted.
        editor().selectAll();
        click(R.id.characterListButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListViewActivity characters = child(ListViewActivity.class, intent);
        assertEquals("MARA|", names(characters));

        characters.findViewById(R.id.floatingActionButton).performClick();
        // Blank input is refused, and so is a name that is already listed; "ben" is accepted,
        // shown in capitals and sorted before MARA.
        enter("  ");
        assertEquals("Text cannot be empty.", message());
        characters.findViewById(R.id.floatingActionButton).performClick();
        enter("MARA");
        assertEquals("Character already exists.", message());
        characters.findViewById(R.id.floatingActionButton).performClick();
        enter("ben");
        assertEquals("BEN|MARA|", names(characters));

        // Row 0 is BEN: an empty new name is refused, then it becomes TEO. Sorting now puts MARA
        // at row 0, so the delete at row 0 removes MARA and leaves TEO.
        itemMenu(characters, 0, 0);
        enter("");
        assertEquals("Text cannot be empty.", message());
        itemMenu(characters, 0, 0);
        enter("Teo");
        itemMenu(characters, 0, 1);
        assertEquals("TEO|", names(characters));

        shadowOf(list(characters)).performItemClick(0);
        result(characters, intent);
        // The list shows names in capitals, but the pick inserts the entry's name as it was typed.
        assertEquals("Teo", editor().getText().toString());
        click(R.id.characterListButton);
        // Opening the list again passes the edited entries, so the changes outlast the list
        // screen.
        assertEquals("Teo", ((NamedEntry) ((List<?>) shadowOf(activity).getNextStartedActivity()
                .getSerializableExtra("items")).get(0)).name);
    }

    @Test
    public void sceneHeadingsAddTheirLocationAndALocationPickIsInserted()
    {
        open(false, false);
        // A new heading's location is recorded without its prefix and time of day.
        editAndFinish("p.SceneHeading", "EXT. BEACH - DAY");
        tap("p.SceneHeading");
        click(R.id.editButton);
        assertEquals(View.VISIBLE, view(R.id.locationListButton).getVisibility());
        // The caret goes after "INT. ", where a picked location will be inserted.
        editor().setText("INT. ");
        editor().setSelection(5);
        click(R.id.locationListButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListViewActivity locations = child(ListViewActivity.class, intent);
        // BEACH, recorded from the new heading, is sorted together with the sample's LIGHTHOUSE.
        assertEquals("BEACH|LIGHTHOUSE|", names(locations));

        shadowOf(list(locations)).performItemClick(0);
        result(locations, intent);
        assertEquals("INT. BEACH", editor().getText().toString());
    }

    @Test
    public void noteIsEditedInItsOwnScreenAndSaved()
    {
        open(false, false);
        tap("p.Action");
        // The note button opens EditTextActivity for the selected paragraph's note.
        click(R.id.noteButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EditTextActivity> noteScreen = Robolectric.buildActivity(EditTextActivity.class, intent).setup();
        EditText text = (EditText) noteScreen.get().findViewById(R.id.editText);
        assertEquals("", text.getText().toString());
        // The note field has its own background colour, checked here as a raw ARGB value.
        assertEquals(0xffffffcc, ((ColorDrawable) text.getBackground()).getColor());

        text.setText("Check the lantern.\nIt flickers.");
        // turned, the screen is made again before back
        EditTextActivity note = noteScreen.recreate().get();
        note.onBackPressed();
        result(note, intent);
        // Line breaks in the note are stored as br tags.
        assertEquals("Check the lantern.<br>It flickers.", js("getNoteText()"));
        controller.pause().stop();
        // A paragraph with a note keeps its style class and adds Note.
        assertTrue(saved(".html").contains("class=\"Action Note\""));
    }

    @Test
    public void nightModeDarkensThePageAndIsRemembered()
    {
        open(false, false);
        menu(R.id.action_nightmode);
        // The toggle is stored in the default preferences, so a later open starts in the same
        // mode.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("nightmode", false));
        assertEquals(activity.getResources().getColor(R.color.script_background_dark),
                ((ColorDrawable) view(R.id.script_background).getBackground()).getColor());
        assertEquals("rgb(0, 0, 0)", js("$('body').css('background-color')"));
        // Rebuilding the menu shows whether it reads the stored mode back into the item's checked
        // state.
        activity.invalidateOptionsMenu();
        settle();
        assertTrue(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_nightmode).isChecked());

        menu(R.id.action_nightmode);
        // Toggling again gives the page its light background.
        assertEquals("rgb(255, 255, 255)", js("$('body').css('background-color')"));
    }

    @Test
    public void searchFinishesTheEditAndOpensTheFindBar()
    {
        open(false, false);
        tap("p.Action");
        click(R.id.editButton);
        // Search ends the open edit, hiding the field, before showing the find bar.
        menu(R.id.action_search);
        assertEquals(View.INVISIBLE, editor().getVisibility());
        EditText field = (EditText) activity.findViewById(android.R.id.edit);
        assertEquals(activity.getString(R.string.action_search), field.getHint().toString());
    }

    @Test
    public void printSendsThePageAndShowsItAgain()
    {
        open(false, false);
        menu(R.id.action_print);
        // The page is hidden while the print confirmation is showing.
        assertEquals(View.INVISIBLE, view(R.id.webView).getVisibility());
        assertEquals("'" + DOC + "' sent to print.", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The page is shown again after a short delay, hence the 200 ms advance of the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view(R.id.webView).getVisibility());

        // back instead of OK shows the page again too
        menu(R.id.action_print);
        // Dismissing with back must restore the page just as OK does.
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view(R.id.webView).getVisibility());
    }

    @Test
    public void inlineEditingFollowsTheCaret()
    {
        open(true, false);
        // In inline mode the style toolbar shows from the start, without tapping the edit button.
        assertEquals(View.VISIBLE, view(R.id.styleToolbar).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.modalToolbar).getVisibility());

        tap("p.Character");
        assertEquals("Character", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.characterListButton).getVisibility());
        // a pick goes in at the caret
        js("(function () { var r = document.createRange(); var t = $('p.Character')[0].firstChild; r.setStart(t, t.length); r.collapse(true);"
                + " window.getSelection().removeAllRanges(); window.getSelection().addRange(r); return 1 })()");
        click(R.id.characterListButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ListViewActivity characters = child(ListViewActivity.class, intent);
        shadowOf(list(characters)).performItemClick(0);
        result(characters, intent);
        assertEquals("MARAMARA", js("$('p.Character').text()"));
        // With no selection, the scene button restyles the highlighted paragraph; the "|| 1" gives
        // the script a value to return.
        js("window.getSelection().removeAllRanges() || 1");
        click(R.id.sceneButton);
        assertEquals("Scene Heading", ShadowToast.getTextOfLatestToast());
        assertEquals("SceneHeading", js("$('p.highlight')[0].className.split(' ')[0]"));

        // The inline format dialog has more items, with Strikethrough at 3 and Center at 4; once
        // applied, Center is labelled with a check mark.
        click(R.id.formatButton);
        assertEquals("Strikethrough", shadowOf(dialog()).getItems()[3].toString());
        shadowOf(dialog()).clickOnItem(4);
        assertEquals("center", js("$('p.highlight')[0].style.textAlign"));
        click(R.id.formatButton);
        assertEquals("Center \u2713", shadowOf(dialog()).getItems()[4].toString());

        // A paragraph below the visible page (of height 0 here) is scrolled down to, 32 px clear.
        js("(window.body = document.body) && (scrollToPosition = function (y) { window.scrolled = y }) && 1");
        page.send("constrain", "{\"top\": 100}");
        settle();
        // The page has no visible height here, so a paragraph whose top is at 100 counts as below
        // the view and is scrolled to 100 + 32 = 132.
        assertEquals("132", js("window.scrolled"));

        tap("#end");
        assertEquals("End of document", ShadowToast.getTextOfLatestToast());
        // Tapping the end marker shows a toast and leaves the page not editable.
        assertFalse(((ScriptWebView) view(R.id.webView)).editable);
    }

    @Test
    public void pageNumberFollowsTheSetting()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_pagenumber", true).commit();
        open(false, false);
        assertEquals(View.VISIBLE, view(R.id.pageNumber).getVisibility());
        assertEquals("1", ((TextView) view(R.id.pageNumberText)).getText().toString());

        menu(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The setting changes while the settings screen is open; even a cancelled result makes the
        // editor read it again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_pagenumber", false).commit();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, view(R.id.pageNumber).getVisibility());
    }

    @Test
    public void autosaveWritesTheDocumentAfterThirtyIdleSeconds()
    {
        open(false, false);
        editAndFinish("p.Transition", "FADE OUT.");
        // At 29 seconds nothing has been written; two more seconds pass the 30-second mark and the
        // autosave runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(saved(".html").contains("FADE OUT."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(saved(".html").contains("<p class=\"Transition\">FADE OUT.</p>"));
    }
}
