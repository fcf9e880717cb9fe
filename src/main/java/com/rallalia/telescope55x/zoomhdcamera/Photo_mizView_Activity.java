/*
 * Shows one saved item full screen, picked by the "pos" index into MediaRepository, either as a
 * photo or as a playing video depending on whether the path ends in .mp4. Photos can be sent to
 * the editor under the same index. When the editor reports success, the viewer switches to index 0
 * instead. position holds the index currently on screen, so the edit button always sends that one.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import helper.MediaRepository;

public class Photo_mizView_Activity extends AppCompatActivity {

    /**
     * The request code matched in onActivityResult to recognise the editor's answer.
     */
    private static final int REQUEST_EDIT = 1;

    private ImageView photoView;
    private VideoView videoView;
    private View editButton;
    /**
     * Index into MediaRepository of the item on screen, set only by showItem.
     */
    private int position;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_view);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        photoView = findViewById(R.id.imgPhoto);
        videoView = findViewById(R.id.videoView);
        editButton = findViewById(R.id.btnEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Photo_mizView_Activity.this, _Edit_Activity.class);
                intent.putExtra("pos", position);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
        // With no "pos" extra, index 0, the newest item, is shown.
        showItem(getIntent().getIntExtra("pos", 0));
    }

    private void showItem(int pos) {
        position = pos;
        String path = MediaRepository.getInstance().getPath(pos);
        // The check is case-sensitive, so a path must end in exactly ".mp4" to play as video, and
        // any other path goes to the image loader.
        boolean video = path.endsWith(".mp4");
        // These three lines swap between the photo and video layouts; editing is offered for
        // photos only, so the edit button follows the photo view.
        photoView.setVisibility(video ? View.GONE : View.VISIBLE);
        editButton.setVisibility(video ? View.GONE : View.VISIBLE);
        videoView.setVisibility(video ? View.VISIBLE : View.GONE);
        if (video) {
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            ImageLoader.getInstance().displayImage("file://" + path, photoView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // the edited copy is the newest item
            showItem(0);
        }
    }
}
