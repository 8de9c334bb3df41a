/*
 * Wraps a styled Dialog holding a spinning ProgressWheel as a loading indicator. The constructor
 * can show it at once and show() opens it again. dismiss() stops the wheel and closes the dialog,
 * each only when it is active.
 */
package com.talrofen.saler.views;

import android.app.Dialog;
import android.content.Context;

import com.talrofen.saler.R;
import com.todddavies.components.progressbar.ProgressWheel;

public class LoadDialog {
	
	private Dialog dialog;
	private ProgressWheel pw;
	
	public LoadDialog(Context context, boolean needStart){
		
		dialog = new Dialog(context, R.style.DialogHelp);
		dialog.setContentView(R.layout.load_dialog);
		
		pw = (ProgressWheel)dialog.findViewById(R.id.pwLoad);
		pw.setSpinSpeed(20);
		if(needStart){
			dialog.show();
			pw.spin();
		}
	}
	
	public void show(){
		dialog.show();
		pw.spin();
	}
	
	public void dismiss(){
		
		if(pw != null && pw.isSpinning()){
			pw.stopSpinning();
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		
	}

}
