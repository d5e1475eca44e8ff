/*
 * Uploads one stored client log record as a task and then syncs the local database with the
 * outcome. call() runs submit() up to twice, deletes the row by ID on success, and on failure
 * rewrites the stored JSON with status set to 0. submit() posts the record's JSON to one of two
 * endpoints chosen by ClientLogConstant.EB_TAG. A null record, or an exception while updating the
 * database, makes call() return null instead of a ClientLogResult.
 */
package com.netease.ntunisdk.modules.clientlog.core;

import com.netease.ntunisdk.modules.base.utils.LogModule;
import com.netease.ntunisdk.modules.clientlog.constant.ClientLogConstant;
import com.netease.ntunisdk.modules.clientlog.database.ClientLogTable;
import com.netease.ntunisdk.modules.clientlog.database.DatabaseManager;
import com.netease.ntunisdk.modules.clientlog.utils.HttpUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ClientLogCallable implements Callable<ClientLogResult> {
    private final DatabaseManager databaseManager;
    private final ClientLogTable clientLogTable;

    public ClientLogCallable(ClientLogTable clientLog, DatabaseManager databaseHelper) {
        clientLogTable = clientLog;
        databaseManager = databaseHelper;
    }

    @Override
    public ClientLogResult call() {
        if (clientLogTable == null) {
            return null;
        }

        boolean submitSuccess = false;
        try {
            // Two attempts in total, so at most one retry, with no pause between them.
            int submitCount = 2;

            // retry the upload until it succeeds or the attempts run out
            for (int i = 0; i < submitCount; i++) {
                submitSuccess = submit(clientLogTable);
                if (submitSuccess) {
                    break;
                }
            }

            if (submitSuccess) {

                // The numeric ID is turned into a string to serve as the match argument for the ID
                // column.
                databaseManager.delete("ID", new String[]{clientLogTable.getID() + ""});

                LogModule.d("ClientLogModule", "call submit success, delete : " + clientLogTable.getJsonString());
            } else {
                // The failed record is re-parsed so that only its status field changes before the
                // row is overwritten.
                JSONObject jsonObject = new JSONObject(clientLogTable.getJsonString());
                jsonObject.put("status", 0);
                databaseManager.update(jsonObject, "ID", new String[]{clientLogTable.getID() + ""});

                LogModule.d("ClientLogModule", "call submit failed, update : " + clientLogTable.getJsonString());
            }

            return new ClientLogResult(submitSuccess, clientLogTable);

        } catch (Exception e) {
            LogModule.d("ClientLogModule", "call clientLogCallable execute Exception: " + e);
        }

        return null;
    }

    public boolean submit(ClientLogTable clientLogTable) {
        boolean isSuccess = false;
        String postUrl = "https://adclientlog.example";
        String encoding = "UTF-8";
        try {
            // Only the value 1 selects the alternate endpoint; any other value keeps the default.
            if (ClientLogConstant.EB_TAG == 1) {
                postUrl = "https://adclientlog-eb.example";
            }
            // Exceptions are caught below, so call() counts them as one failed attempt.
            isSuccess = HttpUtil.submitPostData(postUrl, clientLogTable.getJsonString(), encoding, false);

        } catch (Exception e) {
            LogModule.d("ClientLogModule", "submit Exception: " +e.getMessage());
        }
        return isSuccess;
    }
}
