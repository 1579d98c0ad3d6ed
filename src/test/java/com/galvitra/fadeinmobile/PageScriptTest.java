package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page's script (script.js) as ScriptActivity drives it through JsBridge, on the HtmlUnit
 * WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PageScriptTest
{
    private static final String NOTE = FileUtils.urlEncode(" note=\"check &amp; fix\"");

    private static final String PARAGRAPHS =
            "<p class=\"SceneHeading\">INT. LIGHTHOUSE - NIGHT</p>\n"
            + "<p class=\"Action\" data-paradata=\"" + NOTE + "\">Rain lashes the <b>windows</b>.</p>\n"
            + "<p class=\"Character\">MARA</p>\n"
            + "<p class=\"Dialogue\">One more night.</p>\n"
            + "<p class=\"SceneHeading\">EXT. SHORE - DAY</p>\n"
            + "<p class=\"Transition\">CUT TO:</p>\n";

    private ScriptActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception
    {
        // The support files FileActivity copies into the work folder, and a document in dataDir.
        for (String name : new String[] {"jquery.js", "script.js", "script.css"})
        {
            copyAsset(name, new File(AppState.getInstance().workDir, name));
        }
        copyAsset("newscript.data", new File(AppState.getInstance().dataDir, "Page.data"));
        FileUtils.writeFile(new File(AppState.getInstance().dataDir, "Page.html").getPath(),
                HtmlTemplates.htmlHeader() + HtmlTemplates.bodyStart() + HtmlTemplates.scriptStart()
                + PARAGRAPHS + HtmlTemplates.scriptEnd() + HtmlTemplates.htmlFooter());
    }

    private static void copyAsset(String name, File target) throws Exception
    {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        FileUtils.copyFile(in, target);
        in.close();
    }

    private void open(boolean inline)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScriptActivity.class);
        intent.putExtra("name", "Page");
        intent.putExtra("inline", inline);
        activity = Robolectric.buildActivity(ScriptActivity.class, intent).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the script on the page the activity shows and returns the page's answer. */
    private String js(String script)
    {
        final String[] result = new String[1];
        webView.evaluateJavascript("(" + script + ") + ''", new ValueCallback<String>()
        {
            public void onReceiveValue(String value)
            {
                try
                {
                    result[0] = new JSONArray("[" + value + "]").getString(0);
                }
                catch (JSONException e)
                {
                    throw new AssertionError(value);
                }
            }
        });
        idle();
        return result[0];
    }

    private void tap(String selector)
    {
        js("$('" + selector + "').click().length");
    }

    private String savedHtml()
    {
        activity.save();
        return FileUtils.readFile(new File(AppState.getInstance().dataDir, "Page.html").getPath());
    }

    private Intent startedIntent()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void openingShowsThePageAndReportsHeadingsAndCharacters()
    {
        open(false);

        assertEquals("6", js("$('div.script > p').not('#start, #end').length"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.pageNumberText)).getText().toString());
        assertEquals("false", js("hasParagraph()"));

        // Each character reported on load is in the character list the Characters button opens.
        activity.findViewById(R.id.characterListButton).performClick();
        ArrayList<?> characters = (ArrayList<?>) startedIntent().getSerializableExtra("items");
        assertEquals(1, characters.size());
        assertEquals("MARA", ((NamedEntry) characters.get(0)).name);
        activity.findViewById(R.id.locationListButton).performClick();
        ArrayList<?> locations = (ArrayList<?>) startedIntent().getSerializableExtra("items");
        assertEquals(2, locations.size());
        assertEquals("LIGHTHOUSE", ((NamedEntry) locations.get(0)).name);
    }

    @Test
    public void doubleTapEditsAndMarkupBecomesRuns()
    {
        open(false);
        tap("p.Action");
        tap("p.Action");

        // The double tap opened the editor on the paragraph's text in the format dialog's markup.
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, editText.getVisibility());
        assertEquals("Rain lashes the **windows**.", editText.getText().toString());
        assertEquals("false", js("$('p.Action').hasClass('highlight')"));

        editText.setText(">It **rains** *hard* _now_ & <ok><");
        activity.onBackPressed();
        idle();

        assertEquals(View.INVISIBLE, editText.getVisibility());
        assertEquals("<b>rains</b> <i>hard</i> <u>now</u> &amp; &lt;ok&gt;",
                js("$('p.Action').html().substring(3)"));
        assertEquals("center", js("$('p.Action')[0].style.textAlign"));
        assertEquals("true", js("$('p.Action').hasClass('highlight')"));
    }

    @Test
    public void insertGoesBeforeTheCurrentParagraphAndAnEmptyOneIsTakenOut()
    {
        open(false);
        tap("p.Dialogue");
        activity.findViewById(R.id.insertButton).performClick();

        // The paragraph before the new one is a Character, so the new one is Dialogue.
        EditText editText = (EditText) activity.findViewById(R.id.editText);
        assertEquals("Dialogue", js("$('p.Character').next()[0].className"));
        editText.setText("(quietly)");
        activity.onBackPressed();
        assertEquals("(quietly)|One more night.", js("$('p.Dialogue').map(function () { return $(this).text() }).get().join('|')"));

        activity.findViewById(R.id.insertButton).performClick();
        activity.onBackPressed();
        assertEquals("7", js("paragraphs().length"));
    }

    @Test
    public void deleteMovesToTheNextParagraph()
    {
        open(false);
        tap("p.Character");
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals("0", js("$('p.Character').length"));
        assertEquals("Dialogue", js("getCurrentStyle()"));
    }

    @Test
    public void noteIsReadFromAndWrittenToTheParagraphDataAndExported() throws Exception
    {
        open(false);
        tap("p.Action");
        activity.findViewById(R.id.noteButton).performClick();
        Intent note = startedIntent();
        assertEquals("check & fix", note.getStringExtra("text"));

        shadowOf(activity).receiveResult(note, Activity.RESULT_OK, new Intent().putExtra("text", "Rewrite \"this\"\nsoon"));
        String html = savedHtml();
        assertTrue(html.contains("class=\"Action Note\""));

        FileListItem item = new FileListItem();
        item.name = "Page";
        File exported = new FadeInExporter().export(item);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(exported));
        for (ZipEntry entry = zip.getNextEntry(); !entry.getName().equals("document.xml"); entry = zip.getNextEntry())
        {
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        FileUtils.copyStream(zip, xml);
        zip.close();
        assertTrue(xml.toString("UTF-8").contains("<para note=\"Rewrite &quot;this&quot;&#10;soon\">"));
    }

    @Test
    public void savedPageKeepsNoHighlightOrEditingState()
    {
        open(true);
        tap("p.Dialogue");
        assertEquals("true", js("$('p.Dialogue').hasClass('highlight')"));

        String html = savedHtml();
        assertTrue(html.contains("<p class=\"Dialogue\">One more night.</p>"));
        assertFalse(html.contains("highlight"));
        assertFalse(html.contains("contenteditable"));
        // The page itself goes on as before.
        assertEquals("true", js("$('p.Dialogue').hasClass('highlight') && $('div.script').attr('contenteditable') == 'true'"));
    }

    @Test
    public void inlineFormattingTogglesRunsAndTheDialogShowsThem()
    {
        open(true);
        tap("p.Dialogue");
        activity.findViewById(R.id.formatButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("<b>One more night.</b>", js("$('p.Dialogue').html()"));

        activity.findViewById(R.id.formatButton).performClick();
        assertEquals("Bold \u2713", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("One more night.", js("$('p.Dialogue').html()"));

        // A word selected in the middle of the paragraph is wrapped, and the rest kept.
        js("(function () { var range = document.createRange(), text = $('p.Dialogue')[0].firstChild;"
                + " range.setStart(text, 4); range.setEnd(text, 8); window.getSelection().removeAllRanges();"
                + " window.getSelection().addRange(range); return 1 })()");
        activity.findViewById(R.id.formatButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("One <i>more</i> night.", js("$('p.Dialogue').html()"));
    }

    @Test
    public void inlineEnterSplitsIntoTheNextStyleWithoutCopyingParagraphData()
    {
        open(true);
        js("(function () { var range = document.createRange(); range.setStart($('p.Action')[0].firstChild, 5);"
                + " range.collapse(true); window.getSelection().removeAllRanges(); window.getSelection().addRange(range);"
                + " $('p.Action').trigger($.Event('keydown', {keyCode: 13})); return 1 })()");

        assertEquals("Rain ", js("$('p.Action').eq(0).text()"));
        assertEquals("lashes the windows.", js("$('p.Action').eq(1).text()"));
        assertEquals("false", js("$('p.Action').eq(1).is('[data-paradata]')"));
        assertEquals("Action", js("getCurrentStyle()"));
    }
}
