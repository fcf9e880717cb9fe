/*
 * Launch screen whose start button opens the main screen when camera permission is already granted
 * and the permission screen otherwise. A second button calls Pasa_N_Ac.openInApp. Back presses
 * open an exit dialog built around one view that onCreate inflates once and every dialog reuses.
 * Confirming exit finishes the task's activities, and cancelling dismisses the dialog after a
 * Pasa_N_Ac.showAd call.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rallalia.telescope55x.zoomhdcamera.adhelper.Pasa_N_Ac;

public class ps_Splash_Activity extends AppCompatActivity {

    Button startButton;
    Button inAppButton;
    LinearLayout nativeAdsContainer;
    View dialogView;

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // dialogView is reused across dialogs, so it must be detached from the previous dialog
        // before setView. Adding a view that still has a parent throws IllegalStateException.
        if (dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        Pasa_N_Ac.showNativeAd(nativeAdsContainer, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Rebound each time so the buttons close the dialog created in this call, not an earlier
        // one.
        dialogView.findViewById(R.id.btn_positive).setOnClickListener(v -> exitApp(dialog, v));
        dialogView.findViewById(R.id.btn_negative).setOnClickListener(v -> dismissExitDialog(dialog, v));

        // Only touches outside are blocked. The back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void exitApp(AlertDialog dialog, View view) {
        dialog.dismiss();
        dialog.cancel();
        // Finishes this activity and all activities below it in the task that share its affinity.
        finishAffinity();
    }

    private void dismissExitDialog(AlertDialog dialog, View view) {
        Pasa_N_Ac.showAd(this);
        dialog.dismiss();
        dialog.cancel();
    }

    /**
     * super is not called, so back never closes this screen directly. Only the dialog's exit
     * button does.
     */
    @Override
    public void onBackPressed() {
        // Show the exit dialog when the back button is pressed
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        startButton = findViewById(R.id.startKaro);
        // Inflated once with no parent so showExitDialog can attach it to each new dialog.
        dialogView = getLayoutInflater().inflate(R.layout.alertdiloglayoutpremium, null);
        nativeAdsContainer = dialogView.findViewById(R.id.nativeads);
        inAppButton = findViewById(R.id.inapp);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openNextScreen();
                // Called after startActivity for the next screen.
                Pasa_N_Ac.showAd(ps_Splash_Activity.this);
            }
        });
        inAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Pasa_N_Ac.openInApp(ps_Splash_Activity.this);
            }
        });
    }


    /**
     * The destination depends only on CAMERA permission. This activity is not finished, so it
     * stays open behind the new screen.
     */
    private void openNextScreen() {
        Intent intent;

        // Check if CAMERA permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // Camera permission is granted, go to Main__Activity
            intent = new Intent(this, Main__Activity.class);
        } else {
            // Permission not granted, ask for it first
            intent = new Intent(this, Permissions_Activity.class);
        }

        // Start the activity in a new task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start the activity
        startActivity(intent);

        // Smooth transition
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

}
