package com.galvitra.fadeinmobile;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

/**
 * WebView whose keyboard input goes through a wrapper that blocks text changes while not editable
 * and can turn quotes into smart quotes.
 */
public class ScriptWebView extends WebView {

    ScriptActivity activity = null;
    JsBridge jsInterface = null;
    boolean editable = true;
    boolean smartQuotes = false;

    public ScriptWebView(Context context) {
        super(context);
    }
    public ScriptWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScriptWebView (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setScriptActivity(ScriptActivity sa) {
        activity = sa;
    }

    /**
     * The bridge is exposed to page JavaScript under the name it reports.
     */
    public void setJavascriptInterface(JsBridge jsbridge) {
        addJavascriptInterface(jsbridge, jsbridge.getInterfaceName());
        this.jsInterface = jsbridge;
    }

    public void setEditable(boolean editable) {
        Log.d("ScriptWebView", String.format("setEditable(%s)", editable ? "true" : "false"));
        // The input wrapper reads this flag on every call, so a change applies to the next
        // keyboard action without recreating the connection.
        this.editable = editable;
    }

    public void setSmartQuotes(boolean smartQuotes) {
        // Like editable, this is read on each call, so the change takes effect immediately.
        this.smartQuotes = smartQuotes;
    }

    // override core input methods

    private class ScriptInputConnection implements InputConnection {

        /**
         * Every call goes to the connection the WebView created; this wrapper only blocks calls or
         * rewrites their text.
         */
        private InputConnection target;

        ScriptInputConnection (InputConnection target) {
            this.target = target;
        }

        // descriptions from InputConnection interface javadocs

        @Override
        public CharSequence getTextBeforeCursor(int n, int flags) {
            // Get n characters of text before the current cursor position.
            // This method may fail either if the input connection has become invalid
            // (such as its process crashing) or the client is taking too long to respond
            // with the text (it is given a couple seconds to return).
            return target.getTextBeforeCursor(n, flags);
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags) {
            // Get n characters of text after the current cursor position.
            // This method may fail either if the input connection has become invalid
            // (such as its process crashing)
            // or the client is taking too long to respond with the text (it is given a couple seconds to return).
            return target.getTextAfterCursor(n, flags);
        }

        @Override
        public CharSequence getSelectedText(int flags) {
            // Gets the selected text, if any.
            return target.getSelectedText(flags);
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            // Retrieve the current capitalization mode in effect at the current cursor position in the text.
            return target.getCursorCapsMode(reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
            // Retrieve the current text in the input connection's editor, and monitor for any changes to it.
            return target.getExtractedText(request, flags);
        }

        /**
         * While not editable, edits report success (true) without touching the text, so the
         * keyboard sees no failure. The other editing calls below follow the same rule.
         */
        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Delete n characters of text around the current cursor position.
            // This method may fail either if the input connection has become invalid
            // (such as its process crashing)
            // or the client is taking too long to respond with the text (it is given a couple seconds to return).
            if (!editable)
                return true;
            return target.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            // Delete n characters of text around the current cursor position.
            // This method may fail either if the input connection has become invalid
            // (such as its process crashing)
            // or the client is taking too long to respond with the text (it is given a couple seconds to return).
            if (!editable)
                return true;
            return target.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }

        /**
         * The whole composing text is converted, so quotes show as smart quotes while the word is
         * still being composed.
         */
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (!editable)
                return true;

            if (smartQuotes)
                return target.setComposingText(FileUtils.smartQuotes(text.toString()), newCursorPosition);
            else
                return target.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            if (!editable)
                return true;
            return target.setComposingRegion(start, end);
        }

        @Override
        public boolean finishComposingText() {
            // Calling this will notify the editor that the current composing text should be finalized and accepted.
            // This is also a good indication that whatever the user has entered so far
            // has been confirmed by them and should (for example) be evaluated for spelling errors and so on.
            return target.finishComposingText();
        }

        /**
         * Blocked calls return before onTextInput, so the activity hears only about text that
         * actually reaches the editor.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (!editable)
                return true;
            // The activity is told about each commit before it reaches the editor, including
            // commits that smartQuotes rewrites.
            activity.onTextInput();
            // Only commits of two or more characters go through smartQuotes; a single character is
            // committed as typed.
            if (smartQuotes && text.length() > 1)
                return target.commitText(FileUtils.smartQuotes(text.toString()), newCursorPosition);
            else
                return target.commitText(text, newCursorPosition);
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            // Commit a completion the user has selected from the possible ones previously reported to updateCompletions(CompletionInfo[]).
            // This will result in the same methods as if the user had explicitly selected it from the list of completions.
            if (!editable)
                return true;
            return target.commitCompletion(text);
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            // Commit a correction automatically made to the current composition text by the IME.
            if (!editable)
                return true;
            return target.commitCorrection(correctionInfo);
        }

        /**
         * Selection changes stay allowed while not editable, so text can still be selected and the
         * cursor moved.
         */
        @Override
        public boolean setSelection(int start, int end) {
            return target.setSelection(start, end);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            // Have the editor perform an action it has said it can do.
            return target.performEditorAction(editorAction);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            // Have the editor perform a context menu action.
            if (!editable)
                return true;
            return target.performContextMenuAction(id);
        }

        /**
         * Batch brackets pass through whatever editable is, since they change no text themselves.
         */
        @Override
        public boolean beginBatchEdit() {
            // Begin a batch of editing operations; clients should call this before making edits on the InputConnection
            return target.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            // End a batch of editing operations (following an earlier call to beginBatchEdit()).
            // This will considerably improve performance for applications doing numerous edit operations at one time,
            // because the system only needs to request the editor state one time after all edits have been completed.
            return target.endBatchEdit();
        }

        /**
         * While not editable, any key outside the allowed set is dropped, and false reports it as
         * unhandled.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Send a key event to the application.
            // Note that you should be careful in sending key events to be compatible with
            // text editors that handle soft keyboard.
            // This means that you should not depend on receiving callbacks such as onKeyDown(int, KeyEvent) and onKeyUp(int, KeyEvent).
            // You should design your event handling not to rely on callbacks made for hard key press and release.

            // allow arrow and page keys to work if not editable
            int code = event.getKeyCode();
            if (editable || (code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT)
                    || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN)
                return target.sendKeyEvent(event);
            else
                return false;
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            // Clear the given meta key pressed states in the editor.
            return target.clearMetaKeyStates(states);
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            // Report that the application has entered or exited fullscreen mode.
            return target.reportFullscreenMode(enabled);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            // API to send private commands from an input method to its connected editor.
            // This can be used to provide domain-specific features that are only known between certain input methods and their clients.
            // @param action Name of the command to be performed.
            // This must be a scoped name, i.e. prefixed with a package name you own, so that different developers will not create conflicting commands.
            // @param data Any data to include with the command.
            return target.performPrivateCommand(action, data);
        }

        /**
         * The method only exists from API 21, so older platforms get false without calling it.
         */
        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode) {
            //
            // In API level 20 and later, this API is known to be supported by EditText, ExtractEditText, and WebView.
            // ExtractEditText may not be always available depending on the targeting SDK level of the current App.
            //
            // Request that the connected editor provide updates about its cursor position.
            // The editor is not required to honor the request, for example because it has no continuous way
            // to track whatever events or coordinates it would be need by
            // (which will mainly be for use with CURSOR_UPDATE_MONITOR,
            // but if that is all that is supported then any call to requestCursorUpdates should return false)
            // Parameters
            // cursorUpdateMode The mode to be set.
            // Must be one of 0 and CURSOR_UPDATE_IMMEDIATE and CURSOR_UPDATE_MONITOR.
            // Returns
            // boolean
            // true if the request has been accepted and the editor agrees to honor it on a "best-effort basis".
            // false if the request cannot be accepted, such as when a request for continuous updates is made on an editor that has no way to provide such updates.
            // Has no effect and returns false if the editor no longer has focus.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return target.requestCursorUpdates(cursorUpdateMode);
            else
                return false;
        }

        /**
         * getHandler exists only from API 24. Returning null asks the framework to use its default
         * handler.
         */
        @Override
        public Handler getHandler() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return target.getHandler();
            else
                return null;
        }

        /**
         * closeConnection exists only from API 24; on older platforms nothing is forwarded.
         */
        @Override
        public void closeConnection() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                target.closeConnection();
        }

        /**
         * commitContent exists only from API 25; before that, false reports the content as not
         * accepted.
         */
        @Override
        public boolean commitContent (InputContentInfo inputContentInfo, int flags, Bundle opts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                return target.commitContent(inputContentInfo, flags, opts);
            else
                return false;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // When the WebView offers no connection, nothing is wrapped and null is returned
        // unchanged.
        if (inputConnection != null) {
            return new ScriptInputConnection(inputConnection);
        }
        return inputConnection;
    }
}
