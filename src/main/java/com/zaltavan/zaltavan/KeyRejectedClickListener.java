/*
 * Handles the OK button of the key-rejected notice; its constructor and click handler ignore their
 * arguments.
 */
package com.zaltavan.zaltavan;

import android.content.DialogInterface;

class KeyRejectedClickListener
    implements DialogInterface.OnClickListener
{
    KeyRejectedClickListener(KeyEntryClickListener entryListener)
    {
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
    }
}
