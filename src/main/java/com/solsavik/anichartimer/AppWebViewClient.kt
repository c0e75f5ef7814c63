/*
 * Replaces the WebView's JavaScript prompt() and confirm() dialogs with native AlertDialogs. Each
 * handler builds a dialog where OK confirms the JsResult and both Cancel and dismissing the dialog
 * cancel it, so the page gets an answer on every path. The prompt returns the typed text, and the
 * confirm splits its message into a title and a body.
 */
package com.solsavik.anichartimer

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class AppWebViewClient : WebChromeClient() {

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        val builder = android.app.AlertDialog.Builder(view?.context);
        builder.setTitle(message);

        val text = android.widget.EditText(view?.context);
        text.inputType = android.text.InputType.TYPE_CLASS_TEXT;
        text.setText(defaultValue);

        builder.setView(text);
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                // The text is read when OK is clicked, so anything typed after the dialog opened
                // is returned to the script.
                result?.confirm(text.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                result?.cancel();
            }
        });
        // Back or an outside tap dismisses the dialog without a button, so this listener cancels
        // the result in that case too.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener{
            override fun onCancel(di: DialogInterface?) {
                result?.cancel();
            }
        });
        builder.show();
        // Returning true tells the WebView that the app shows its own dialog and answers the
        // result itself.
        return true;
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val builder = android.app.AlertDialog.Builder(view?.context);

        // First line is the title, the second (if any) the message
        var list = message!!.split("\n")
        // For "Reset timer?\nThis cannot be undone" the title is "Reset timer?" and the body is
        // "This cannot be undone". Any lines after the second are dropped.
        builder.setTitle(list[0]);
        if(list.size > 1)
            builder.setMessage(list[1]);
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                result?.confirm();
            }
        });
        builder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                result?.cancel();
            }
        });
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener{
            override fun onCancel(di: DialogInterface?) {
                result?.cancel();
            }
        });
        builder.show();
        return true
    }
}
