/*
 * Three Robolectric checks of the app's own view and image code. The first measures the
 * aspect-ratio image view inside a reference view and directly in a window. The second shows that
 * the detaching list, once removed from the window, holds no adapter and keeps its rows in the
 * recycled pool. The third reads the decode format from the built Glide instance.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void aspectRatioImageViewFitsOfferedSizeAndReferenceView() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "3")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceViewId, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(app, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 100 by 50 drawable gives the view a 2:1 width-to-height ratio to keep.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout reference = new FrameLayout(app);
        reference.setId(android.R.id.content);
        // The reference view is the image view's parent and carries the content id that the
        // attributes point to.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(view);

        // offered 300x300; the reference caps the width at 400 * 0.5
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // Traced: 300 is offered, and the reference caps the width at 200. That is below 300, so
        // the width is 200 and the height follows the 2:1 ratio at 100.
        view.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // directly under a window's root there is no reference view to cap by
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView alone = new AspectRatioImageView(activity, attributes);
        alone.setImageDrawable(drawable);
        activity.getWindowManager().addView(alone, new WindowManager.LayoutParams(300, 300));
        // Adding to the window manager only schedules layout; idling the looper runs the measure
        // pass.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the ratio is checked here, since the size comes from the window rather than a
        // reference view.
        assertEquals(alone.getMeasuredWidth(), 2 * alone.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterAndRecyclesViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // Each row gets a height, so the list lays out real rows for all three items.
                row.setMinimumHeight(10);
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        // Idling runs the layout pass that creates the three rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());

        // Replacing the content view detaches the list from the window.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
        // The adapter does not override the view type, so all three rows land in the pool under
        // type 0.
        assertEquals(3, list.getRecycledViewPool().getRecycledViewCount(0));
    }

    @Test
    public void glideIsBuiltThroughGlideConfiguration() throws Exception {
        // Glide.get builds the shared instance on first use.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection; the format shows which
        // options the instance was built with.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
