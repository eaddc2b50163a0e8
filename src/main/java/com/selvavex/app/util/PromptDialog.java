/*
 * Builds a text-input dialog: an EditText with 9-unit margins scaled by display density inside a
 * RelativeLayout, plus OK and Cancel buttons. Both buttons go through onClick, which first hides
 * the soft keyboard. Cancel dismisses through onCancelClicked, while OK passes the text to the
 * subclass's onOkClicked and closes the dialog only when it returns true.
 */
package com.selvavex.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

	private final EditText input;
	private Context ctx; 
	
	public PromptDialog(Context context) {
		this(context, 0, 0);
	}

	public PromptDialog(Context context, int title) {
		this(context, title, 0);
	}

	public PromptDialog(Context context, int title, int message) {
	    super(context);
	    
	    ctx = context;
	    
	    // A resource id of 0 means no title or message is set.
	    if (title != 0) this.setTitle(title);
	    if (message != 0) this.setMessage(message);
	    
	    input = new EditText(context);
	    // Asks the keyboard for a done action key.
	    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    
	    RelativeLayout rl = new RelativeLayout(ctx);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	    		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(px2dp(9), px2dp(9), px2dp(9), px2dp(9));  
	    rl.addView(input, params);
	    
	    setView(rl);
	    setPositiveButton(android.R.string.ok, this);
	    setNegativeButton(android.R.string.cancel, this);
	}
	
	/**
	 * OK gets its own listener once shown, since a builder's buttons always dismiss the dialog.
	 */
	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PromptDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
		return dialog;
	}

	/**
	 * Subclasses may override this to react to Cancel; by default it only dismisses.
	 */
	public void onCancelClicked(DialogInterface dialog)  {
		dialog.dismiss();
	}

	public abstract boolean onOkClicked(String value);

	public void onClick(DialogInterface dialog, int which) {
		InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// A false return leaves the dialog open with the entered text still in place.
			if (onOkClicked(input.getText().toString())) {
				dialog.dismiss();
			}
		}
		else onCancelClicked(dialog);
	}
	
	/**
	 * Multiplies by display density and rounds to nearest: 9 at density 1.5 is 13.5, plus 0.5
	 * gives 14.
	 */
	public int px2dp(int px) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (px * scale + 0.5f);
	}

}
