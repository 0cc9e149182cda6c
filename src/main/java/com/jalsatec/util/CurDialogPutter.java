package com.jalsatec.util;

import android.app.Dialog;

/**
 * Callback that passes a Dialog to the implementer through setCurDialog.
 */
public interface CurDialogPutter {
	public void setCurDialog(Dialog curDialog);
}
