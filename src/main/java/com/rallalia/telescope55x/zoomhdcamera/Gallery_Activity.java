/*
 * Shows every saved photo and video from MediaRepository as a grid of square thumbnails and opens
 * the tapped one in the viewer. The adapter reads the count and paths straight from the shared
 * repository on each call, so the grid reflects whatever list the repository holds when it
 * redraws. A tap passes only the position, as the "pos" extra, and the viewer looks the path up
 * again in the same repository by that index.
 */
package com.rallalia.telescope55x.zoomhdcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import helper.MediaRepository;

public class Gallery_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_gallery);
        // The shared ImageLoader has to be initialised before any displayImage call in the adapter
        // below.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Each thumbnail is a square one third of the screen width, e.g. 1080 px gives 360 x 360,
        // and integer division drops any remainder.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView gridView = findViewById(R.id.gridMedia);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return MediaRepository.getInstance().getCount();
            }

            @Override
            public Object getItem(int position) {
                return MediaRepository.getInstance().getPath(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is a recycled cell from this same adapter, so it is either null or
                // an ImageView built below.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(Gallery_Activity.this);
                    imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                ImageLoader.getInstance().displayImage("file://" + getItem(position), imageView);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Gallery_Activity.this, Photo_mizView_Activity.class);
                // Only the index crosses to the viewer, so it stays correct only while the
                // repository's order is unchanged in between.
                intent.putExtra("pos", position);
                startActivity(intent);
            }
        });
    }
}
