/*
 * Offers three ways to reach support: a phone call behind a confirmation dialog and the CALL_PHONE
 * runtime permission, a prefilled email, and a web page. Button clicks arrive in onClick, and the
 * call path continues in getMessageFromDialog once the confirm dialog reports back. That method
 * either requests the permission or places the call at once. A request's outcome comes back
 * through onRequestPermissionsResult, which places the call, or through
 * onPermissionNeedExplanation, which shows a dialog that asks again. The dialog text and the email
 * body both read the user id from UserController, so a user must be set before these buttons are
 * used.
 */
package com.fenvadex.android.inJobber.view.activity.Settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.view.dialogs.ConfirmDialog;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.Date;

public class TechSupportActivity extends AppCompatActivity implements View.OnClickListener, ConfirmDialog.Communicator, OnPermissionCallback {

    public static final String PERMISSION_CALL = Manifest.permission.CALL_PHONE;

    private Button btn_call, btn_send_email, btn_open_website;
    /**
     * The three %s slots are filled in order by collectInfoAboutPhone with the device name, the
     * send time and the user id, and the blank lines and rule follow them.
     */
    private String email_body_text = "Модель устройства: %s\nВремя отправки: %s\nПользователь ID:%s\n\n\n___________________________";
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = PermissionHelper.getInstance(this);

        setContentView(R.layout.activity_tech_support);
        // get current version api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btn_call = (Button)findViewById(R.id.tech_support_btn_call_to_support);
        btn_send_email = (Button)findViewById(R.id.tech_support_btn_send_email);
        btn_open_website = (Button)findViewById(R.id.tech_support_btn_open_website);

        btn_call.setOnClickListener(this);
        btn_send_email.setOnClickListener(this);
        btn_open_website.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tech_support_btn_call_to_support:
                String text = String.format("Приготовьтесь сообщить оператору\nВаш ID: %s\nМодель телефона: %s", UserController.getInstance().getUser().getId(), getDeviceName());
                ConfirmDialog confirmDialog = ConfirmDialog.getInstance("", text, "Позвонить", "Закрыть");
                // The tag "DIALOG_CALL" is what getMessageFromDialog matches on, so the two
                // strings must stay equal.
                confirmDialog.show(getSupportFragmentManager(), "DIALOG_CALL");
                break;

            case R.id.tech_support_btn_send_email:
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the device
                // details go into the message body.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_TEXT, collectInfoAboutPhone());
                startActivity(Intent.createChooser(emailIntent, "Выберите почту..."));
                break;
            case R.id.tech_support_btn_open_website:
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.site.example/"));
                startActivity(intent);
                break;
        }
    }

    private String collectInfoAboutPhone(){
        String toElement = String.format(email_body_text, getDeviceName(), getTime(), UserController.getInstance().getUser().getId());
        return toElement;
    }

    private String getTime() {
        Date date = new Date();
        return date.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow triggers back navigation, but the item is still passed to the superclass,
        // and its return value is the one used.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Keeps the brand from appearing twice when the model already starts with it: manufacturer
        // "Abc" with model "Abc X1" gives "ABC X1", and with model "X1" it also gives "ABC X1".
        // The check is case-sensitive and runs before upper-casing.
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
    }


    // start region -----> 'Позвонить' диалог
    @Override
    public String getMessageFromDialog(String dialog_name, boolean status) {
        // если статус true то вызывается метод callTechSupport()
        if(dialog_name.equals("DIALOG_CALL") && status == true){
            if(!permissionHelper.isPermissionGranted(PERMISSION_CALL)){   /**If PERMISSION is NOT Granted */
                permissionHelper.setForceAccepting(true)
                        .request(PERMISSION_CALL);
                // Returning here leaves the call to onRequestPermissionsResult or to the
                // explanation dialog. This path yields an empty string, and every other path
                // yields null.
                return "";
            }
            if(permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CALL)){
                Toast.makeText(this, "Дорогой пользователь, необходимо разрешить телефонный звонки для приложение в системных настройках", Toast.LENGTH_SHORT).show();
            }
            // Past the early return, callTechSupport still checks the grant with ActivityCompat
            // before it starts the call.
            callTechSupport();
        }
        return null;
    }

    private void callTechSupport(){
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+10000000000"));
        // ACTION_CALL dials directly and needs CALL_PHONE, so the intent starts only when the
        // check passes; otherwise nothing happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
        startActivity(intent);
        }
    }
    // end region -----> 'Позвонить' диалог

    ///******************************* PERMISSIONS***********************************

    // start region ----> показ  ALERT_DIALOG
    private void showAlertDialog(String title, String msg, final String permission){

        // The dialog has only a positive button, and pressing it asks the helper to repeat the
        // request for the permission passed in.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permission);
                    }
                }).create();

        alertDialog.show();
    }
    // end region -----> показ  ALERT_DIALOG

    ///******************************* PERMISSIONS***********************************
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Walks the results in step with the permissions array. Any result other than denied
        // counts as granted and places the call for CALL_PHONE. A denial that the helper reports
        // as permanent shows a toast pointing the user to the system settings.
        for(int i = 0; i < permissions.length; i ++){
            if(grantResults[i] != PackageManager.PERMISSION_DENIED){
                if(permissions[i].equals(PERMISSION_CALL)){
                    callTechSupport();
                }
            } else if (permissions[i].equals(PERMISSION_CALL) && permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CALL)) {
                Toast.makeText(this, "Дорогой пользователь, необходимо разрешить телефонный звонки для приложение в системных настройках", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {
    }

    @Override
    public void onPermissionNeedExplanation(String permissionName) {

        // Only the call permission gets an explanation dialog, and any other permission name is
        // ignored.
        if(permissionName.equals(PERMISSION_CALL)) {

            showAlertDialog("Настройки",
                    "Дорогой пользователь, для осуществление звонка в приложение необходима доступ к звонку", permissionName);

        }

    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {
    }

    @Override
    public void onNoPermissionNeeded() {
    }

}
