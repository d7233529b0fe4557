/*
 * Home screen that starts the gallery in one of three modes, either from three sized buttons or
 * from a rotating page carousel. Each entry point writes a mode string into the static
 * BitmapHolder.mode before starting GalleryActivity. Carousel clicks pass through wrapIndex, so
 * any pager position maps onto one of the three modes. onResume starts an auto scroll loop on the
 * Handler after a 500 ms animator delay, and onPause cancels both, so the pager only moves while
 * the fragment is in the foreground.
 */
package com.melnerex.reshapeme.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melnerex.reshapeme.MainActivity;
import com.melnerex.reshapeme.R;
import com.melnerex.reshapeme.activity.GalleryActivity;

import data.BitmapHolder;
import imaging.BackgroundController;

/**
 * Home screen fragment. Hosts the shape type carousel and the entry points that open
 * {@link com.melnerex.reshapeme.activity.GalleryActivity}.
 */
public class HomeFragment extends Fragment {

    private ClickableViewPager viewPager;

    ImageView bodyButton;
    ImageView faceButton;
    ImageView hairButton;

    /**
     * Counter for autoScrollTask: it grows by one per tick and returns to 0 when a drag ends.
     */
    int scrollPosition = 0;

    Handler handler = new Handler();




    /**
     * Steps the carousel one pixel backwards every 100 ms while viewPager.isFakeDragging() holds,
     * for up to 31 steps, then calls viewPager.endFakeDrag() and stops for good. While
     * isFakeDragging() is false it calls viewPager.beginFakeDrag() and keeps polling.
     */
    Runnable autoScrollTask = new Runnable(){
        @Override
        public void run() {
            // Ticks alternate between starting a fake drag and stepping it, so a tick where no
            // drag is active only begins one and moves nothing.
            if(viewPager.isFakeDragging()){
                if(scrollPosition>30){
                    scrollPosition = 0;
                    viewPager.endFakeDrag();
                    handler.removeCallbacks(autoScrollTask);
                    return;
                }else {
                    scrollPosition+=1;
                    // The offset grows each tick, giving -1, -2, ... -31 pixels and 496 pixels in
                    // all before the drag ends on the next tick.
                    viewPager.fakeDragBy(-scrollPosition);
                }
            }else {
                viewPager.beginFakeDrag();
            }
            // Reposting keeps the loop alive, and so does the branch where no drag is active.
            handler.postDelayed(this, 100);
        }};

    private void openBodyGallery(View v){
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        BitmapHolder.mode = "body";
        startActivity(intent);
    }

    private void openFaceGallery(View v){
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        BitmapHolder.mode = "face";
        startActivity(intent);
    }

    private void openHairGallery(View v){
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        BitmapHolder.mode = "hair";
        startActivity(intent);
    }

    // Carousel click handling: maps the (possibly negative) pager position to a gallery type.
    private void openGalleryAt(int position){
        // Pager positions can be negative or larger than 2, so they are folded into 0..2 before
        // choosing a mode.
        int realPosition = wrapIndex(position);
        if(realPosition == 0){
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "face";
            startActivity(intent);
        }else if(realPosition == 1){
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "body";
            startActivity(intent);
        }else if(realPosition == 2){
            ((MainActivity)requireActivity()).refreshPurchases();
            Intent intent = new Intent(getActivity(), GalleryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitmapHolder.mode = "hair";
            startActivity(intent);
        }
    }

    /**
     * Returns a remainder in 0..2 even for negative input: -4 % 3 is -1, and adding 3 gives 2,
     * while 5 maps to 2 directly.
     */
    private int wrapIndex(int position) {
        int pageCount = 3;
        int m = position % pageCount;
        if (m < 0) m += pageCount;
        return m;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scroll loop when the fragment leaves the foreground, so the handler no longer
        // moves a hidden pager. Cancelling a still delayed start runs its start action at once, so
        // the loop it posts is removed right after.
        viewPager.animate().cancel();
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The start action runs autoScrollTask once after 500 ms, and the task then schedules
        // itself on the handler.
        viewPager.animate().setStartDelay(500).withStartAction(autoScrollTask).start();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        BackgroundController.applyBackground(view);

        bodyButton = view.findViewById(R.id.start_body);
        faceButton = view.findViewById(R.id.start_face);
        hairButton = view.findViewById(R.id.start_hair);

        bodyButton.setOnClickListener(this::openBodyGallery);
        faceButton.setOnClickListener(this::openFaceGallery);
        hairButton.setOnClickListener(this::openHairGallery);

        // Buttons scale with the screen from a 1080x1920 design: a 720x1280 display gives
        // 720*885/1080 = 590 by 1280*200/1920 = 133 pixels. Multiplying before dividing keeps
        // integer division from truncating the ratio to 0.
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 885/1080, getResources().getDisplayMetrics().heightPixels * 200/1920);
        layoutParams.setMargins(0,0,0,10);

        faceButton.setLayoutParams(layoutParams);
        // Each button gets its own params instance, so a later change to one button's params does
        // not move the other two.
        ViewGroup.MarginLayoutParams bodyParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 885/1080, getResources().getDisplayMetrics().heightPixels * 200/1920);
        bodyParams.setMargins(0,0,0,10);
        bodyButton.setLayoutParams(bodyParams);
        ViewGroup.MarginLayoutParams hairParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 885/1080, getResources().getDisplayMetrics().heightPixels * 200/1920);
        hairParams.setMargins(0,0,0,10);
        hairButton.setLayoutParams(hairParams);
        viewPager = view.findViewById(R.id.myViewpager);
        viewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        viewPager.setPageTransformer(false, new RotatePageTransformer());
        // Clicks report the raw pager position, which openGalleryAt maps to a mode.
        viewPager.setOnItemClickListener(this::openGalleryAt);

        return view;
    }

    public static class RotatePageTransformer implements ViewPager.PageTransformer{
        @Override
        public void transformPage(View page, float position) {
            // Pages left of center pivot on their right edge and the others on their left edge, so
            // neighbours hinge on the shared seam. At position -0.5 a page turns -22.5 degrees
            // about its right edge.
            page.setPivotX(position < 0 ? page.getWidth() : 0);
            page.setPivotY(page.getHeight() * 0.5f);
            page.setRotationY(45f * position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static class PageFragment extends Fragment{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The "position" argument holds a layout resource id, and that id is inflated directly
            // as the page content.
            return inflater.inflate(getArguments().getInt("position"), null);
        }
    }
}
