/*
 * Supplies a pager with one page per entry of images. Each page is inflated from tutorial_item and
 * shows the image and text resources at the same position. instantiateItem adds the page to the
 * container and destroyItem removes it. The inflated view is itself the page key, which
 * isViewFromObject checks by identity. The optional click listener is attached to each page's
 * image.
 */
package game.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.welnora.finddifference2.R;

public class TutorialPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int[] images;
    private final int[] texts;
    View.OnClickListener listener;

    public TutorialPagerAdapter(Context context, int[] images,int[] texts, View.OnClickListener onClickListener) {

        this.context = context;
        this.images = images;
        this.listener = onClickListener;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        // The page count comes from images alone, so texts needs at least as many entries or
        // instantiateItem throws for the later positions.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false because the view is added to the container explicitly below, which
        // matches the removal in destroyItem.
        View view = LayoutInflater.from(context).inflate(R.layout.tutorial_item, container, false);

        ImageView imageView = (ImageView) view
                .findViewById(R.id.img_pager_item);

        //set image view
        imageView.setImageResource(images[position]);


        TextView txt = (TextView) view.findViewById(R.id.text_pager_item);

        //set text view
        txt.setText(texts[position]);

        if (listener != null)
            imageView.setOnClickListener(listener);


        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        // The cast requires the root view of tutorial_item to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }
}
