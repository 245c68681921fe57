/*
 * Robolectric tests for three pieces of view and image code, each checked through public Android
 * calls rather than internals. The first test measures an AspectRatioImageView holding a 2:1
 * drawable under AT_MOST limits, with and without a cap scaled from a marked ancestor's size,
 * using the shared measure helper. The second test lays out a DetachingRecyclerView with three
 * rows, removes it from its parent, and expects both its adapter and its children to be gone. The
 * third test decodes an opaque JPEG through a hand-built Glide RequestManager and polls the main
 * looper until the bitmap arrives, then checks its pixel config.
 */
package com.renrilin.bestguitarsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The ancestor is never measured or laid out, so its only size is the 400x1000 layout params,
     * and those are the numbers the ratio cases scale: 400 * 0.5 = 200 wide, 1000 * 0.06 = 60
     * high.
     */
    private static AspectRatioImageView measure(AttributeSet attrs, int width, int height) {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what ratioParent "@android:id/content" must match for the ancestor to be
        // found.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The 200x100 drawable fixes a 2:1 aspect, so every expected size below keeps the width at
        // twice the height.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        // AT_MOST makes the spec sizes upper limits rather than exact sizes, so the view may come
        // out smaller than them.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinTheAncestorsShare() {
        // Both sides: a 200x100 drawable in 300x300 is sized 300x150.
        AspectRatioImageView both = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSides, "width|height").build(), 300, 300);
        // 300 wide gives 150 high, which fits under the 300 height limit, so the width limit is
        // the one that binds.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Capped by half the marked ancestor's width (400), the limit is 200 wide.
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSides, "width|height")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 300, 300);
        // The width limit becomes min(300, 200) = 200, and the 2:1 aspect gives 100 high.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // The height ratio caps the height: 1000 * 0.06 = 60, so the width follows at 120.
        AspectRatioImageView height = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSides, "height")
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .addAttribute(R.attr.heightRatio, "0.06").build(), 300, 300);
        assertEquals(120, height.getMeasuredWidth());

        // Width only: the height follows the width limit.
        AspectRatioImageView width = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSides, "width").build(), 240, 300);
        // 240 / 2 = 120.
        assertEquals(120, width.getMeasuredHeight());

        // In a window, an id that no ancestor has leaves the limits at the spec sizes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set as an activity's content view, the view sits under real window ancestors, none of
        // which carries the list id.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSides, "width|height")
                .addAttribute(R.attr.ratioParent, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // Reuses the same 200x100 drawable, so the expected 300 width matches the first, uncapped
        // case.
        unmatched.setImageDrawable(both.getDrawable());
        activity.setContentView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, unmatched.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_list);
        // The view comes from the app's audio_list layout, so it is inflated with that layout's
        // attributes.
        DetachingRecyclerView list = activity.findViewById(R.id.track_list);
        // Without a layout manager the RecyclerView would create and lay out no rows.
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        // An exact 480x800 measure and layout leave room for all three rows, which are bound
        // before the detach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Three children here show the rows really were attached, so the zero after removal means
        // something.
        assertEquals(3, list.getChildCount());
        assertSame(adapter, list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // Removing the list from its parent detaches it from the window, and that alone must clear
        // the adapter.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideFindsTheConfigurationAndDecodesArgb8888() throws Exception {
        // An opaque JPEG, which Glide's own default would decode as RGB_565.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG keeps no alpha, so the encoded 20x10 image is opaque whatever the source bitmap
        // held.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand its result back to this method.
        final Bitmap[] loaded = new Bitmap[1];
        // The application's own request manager, as Glide.with(application) makes it.
        Lifecycle started = new Lifecycle() {
            // Calling onStart at once on registration puts the RequestManager in the started
            // state, so requests run without a fragment or activity lifecycle.
            @Override
            public void addListener(LifecycleListener listener) {
                listener.onStart();
            }
        };
        RequestManagerTreeNode noDescendants = new RequestManagerTreeNode() {
            @Override
            public Set<RequestManager> getDescendants() {
                return Collections.emptySet();
            }
        };
        new RequestManager(RuntimeEnvironment.getApplication(), started, noDescendants)
                .load(jpeg.toByteArray()).asBitmap()
                .into(new SimpleTarget<Bitmap>(20, 10) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = bitmap;
                    }

                });
        // The decode result is delivered through the main looper, which only moves when idled
        // here; 500 passes of 10 ms give about five seconds before giving up.
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A null here means the load never finished within the polling window.
        assertNotNull(loaded[0]);
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
