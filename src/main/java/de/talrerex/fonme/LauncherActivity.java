/*
 * Offers a register row and a restore row, each starting its activity for a result. A successful
 * result is tagged with the request code that produced it, returned to whoever started this
 * activity, and this activity then finishes.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import br.com.dina.ui.widget.UITableView;

public class LauncherActivity extends Activity {

    private final static String TAG = "LauncherActivity";

    /**
     * Passed to startActivityForResult and read back in onActivityResult to tell which child
     * returned; the same value is then copied into the returned intent.
     */
    static final int REGISTER_REQUEST_CODE = 123; 
    static final int RESTORE_REQUEST_CODE = 654;

    UITableView registerTableView = null;
    UITableView restoreTableView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher);
        
        restoreTableView = (UITableView)findViewById(R.id.restoreTableView);
        registerTableView = (UITableView)findViewById(R.id.registerTableView);
        
        RegistrationClickListener registerListener = new RegistrationClickListener();
        registerTableView.setClickListener(registerListener);
        // Clearing before adding keeps each table at exactly one row.
        registerTableView.clear();
        registerTableView.addBasicItem("Registrieren");
        registerTableView.commit();
        
        RestoreClickListener restoreListener = new RestoreClickListener();
        restoreTableView.setClickListener(restoreListener);
        restoreTableView.clear();
        restoreTableView.addBasicItem("Wiederherstellen");
        restoreTableView.commit();
    }
    
    public void openRegistration(View view) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivityForResult(intent,REGISTER_REQUEST_CODE);
    }
    
    public void openRestore(View view) {
        Intent intent = new Intent(this, RestoreActivity.class);
        startActivityForResult(intent, RESTORE_REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed on; a cancelled or failed child leaves this activity open so
        // the user can choose again.
        if (resultCode==RESULT_OK) {
            Log.e(TAG, "onActivityResult - resultCode=" + resultCode + ", requestCode=" + requestCode);
            if (requestCode == REGISTER_REQUEST_CODE) {
                // Tags the child's intent with SECOND_REQUESTCODE so the activity that started
                // this one can tell registration from restore.
                data.putExtra("SECOND_REQUESTCODE", REGISTER_REQUEST_CODE);
            } else if (requestCode == RESTORE_REQUEST_CODE) {
                Log.e(TAG, "onActivityResult - requestCode -> RESTORE_REQUEST_CODE");
                data.putExtra("SECOND_REQUESTCODE", RESTORE_REQUEST_CODE);
            }
            // Forwards the same intent, tag included, as this activity's own result before
            // finishing.
            setResult(Activity.RESULT_OK, data);
            
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent()");
        super.onNewIntent(intent);
    }

    // private class to handle register task
    private class RegistrationClickListener implements UITableView.ClickListener
    {
        @Override
        public void onClick(int index) {
            // The index is ignored because the register table holds a single row.
            openRegistration(null);
        }
    }

    // private class to handle restore task
    private class RestoreClickListener implements UITableView.ClickListener
    {
        @Override
        public void onClick(int index) {
            // The index is ignored because the restore table holds a single row.
            openRestore(null);
        }
    }
}
