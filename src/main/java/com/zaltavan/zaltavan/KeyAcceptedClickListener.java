/*
 * Handles the OK button of the key-accepted notice; its constructor and click handler ignore their
 * arguments.
 */
package com.zaltavan.zaltavan;

import android.content.DialogInterface;

class KeyAcceptedClickListener
    implements DialogInterface.OnClickListener
{
    KeyAcceptedClickListener(KeyEntryClickListener entryListener)
    {
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1)
    {
    }
}
