package com.prinemex.tumi;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The screen under the names that its second copy of the callbacks uses: transport info in
 * dialog 2, and pictures that come in responses.
 */
public class Audioplayer_1589781596_cd6b5e2bd6 extends Audioplayer_1589781596_9861a4e55a {

    String lastErrorMessage;
    String infoTransportState = "", infoTransportStatus = "", infoTransportSpeed = "", infoMessage = "", infoUri = "";
    boolean infoRequested;

    void handleDlnaResponse(AudioItem item, DlnaResponse response) {
        showThumbnail(item, response);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle)
                    .setMessage(getString(R.string.transport_info_format, infoTransportState, infoTransportStatus,
                            infoTransportSpeed, infoMessage, infoUri))
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
