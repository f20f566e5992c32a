/*
 * Plays the video at the path passed as "extra_data" in a VideoView with standard media controls,
 * under the toolbar title 预览.
 */
package com.elrovex.choosefiles;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrovex.choosefiles.base.BaseActivity;

public class VideoPreviewActivity extends BaseActivity {
    private TextView tvTitle;
    private String path;
    private VideoView vvPlay;

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_video_preview;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        path = getIntent().getStringExtra("extra_data");
        vvPlay = findViewById(R.id.vv_play);
        tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText("预览");
        // Playback starts at once, after the controller is attached and the view takes focus.
        vvPlay.setVideoPath(path);
        MediaController mediaController = new MediaController(this);
        vvPlay.setMediaController(mediaController);
        vvPlay.requestFocus();
        vvPlay.start();
    }
}
