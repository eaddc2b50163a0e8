/*
 * Builds a ViewFlipper with one ImageView per Photograph from the "pictures" array inside the
 * intent's "args" bundle. Each picture is drawn through Photograph.show using the display width. A
 * tap advances to the next picture. A long press sends the picture currently shown to
 * PictureActivity, using the same "args" bundle layout.
 */
package com.selvavex.app.util.flipper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.selvavex.app.util.Photograph;
import com.selvavex.app.util.PictureActivity;

/**
 * Shows the pictures of the "args" extra's "pictures" one at a time. A tap flips to the next; a
 * long press opens the shown one full screen.
 */
public class ImageViewFlipper extends Activity {
    private ViewFlipper flipper;
    private Parcelable[] pictures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pictures = getIntent().getBundleExtra("args").getParcelableArray("pictures");
        flipper = new ViewFlipper(this);
        // Read once, before the loop, and passed to every picture's show call.
        int w = getWindowManager().getDefaultDisplay().getWidth();
        // Views are added in the array's order, one per picture, so the flipper's child index
        // equals the index into pictures.
        for (Parcelable p : pictures) {
            ImageView iv = new ImageView(this);
            flipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((Photograph) p).show(this, iv, w, 9999);
        }
        flipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipper.showNext();
            }
        });
        flipper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent i = new Intent(ImageViewFlipper.this, PictureActivity.class);
                Bundle args = new Bundle();
                // getDisplayedChild gives the shown child's index, which is also the index of its
                // picture because of the order in which the children were added.
                args.putParcelable("picture", pictures[flipper.getDisplayedChild()]);
                i.putExtra("args", args);
                startActivity(i);
                // Returning true consumes the long press, so the same gesture does not also flip
                // to the next picture.
                return true;
            }
        });
        setContentView(flipper);
    }
}
