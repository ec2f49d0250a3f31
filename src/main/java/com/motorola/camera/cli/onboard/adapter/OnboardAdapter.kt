/*
 * Builds each pager page in code from the list of onboarding entries: a vertical layout with the
 * entry's image filling the space above its centred white text. instantiateItem adds the page to
 * the container and returns the page itself as the key object. That is why isViewFromObject can
 * compare by identity and destroyItem can remove the key directly.
 */
package com.motorola.camera.cli.onboard.adapter

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.motorola.camera.cli.onboard.model.Onboard

/**
 * One page a [Onboard]: its image above its text. An image marked as an animation is started
 * when its page is made.
 */
class OnboardAdapter(private val onboardList: List<Onboard>) : PagerAdapter() {

    override fun getCount(): Int = onboardList.size

    /**
     * Holds because instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val onboard = onboardList[position]
        val context = container.context
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        page.gravity = Gravity.CENTER

        val image = ImageView(context)
        image.setImageResource(onboard.image)
        // The safe cast means a flagged image whose drawable is not an AnimationDrawable is simply
        // shown without animating.
        if (onboard.isAnimation) {
            (image.drawable as? AnimationDrawable)?.start()
        }
        // Height 0 with weight 1 gives the image all height left after the text takes its wrapped
        // height.
        page.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val text = TextView(context)
        text.setText(onboard.text)
        text.gravity = Gravity.CENTER
        text.setTextColor(Color.WHITE)
        page.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        // The pager expects instantiateItem to attach the page itself; returning it without adding
        // it would show nothing.
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because the object is the page view returned by instantiateItem.
        container.removeView(obj as View)
    }
}
