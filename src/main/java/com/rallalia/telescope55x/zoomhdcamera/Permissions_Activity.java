/*
 * Asks for camera access as soon as the screen opens and again on each press of its button. It
 * moves on to the main screen only once access is granted, and finishing here keeps Back from
 * returning to this screen.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class Permissions_Activity extends AppCompatActivity {

    /**
     * The request code that onRequestPermissionsResult matches to recognise the answer to this
     * request.
     */
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.btnAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForCamera();
            }
        });
        askForCamera();
    }

    private void askForCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, so the length check keeps index 0
        // from throwing; only the camera is asked for, so slot 0 holds its answer.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, Main__Activity.class));
            finish();
        }
        // refused: the screen stays, and its button asks again
    }
}
