/*
 * Turns each OnboardingPage into one inflated page view for ViewPager2, with one item per list
 * entry. A Holder looks up its image and two text views once when it is created. bind then fills
 * them from the page's resource ids each time a holder is reused for a position.
 */
package com.dalnoren.hulitong.ui.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnoren.hulitong.R

/** 引导页 ViewPager2 适配器：每页插图 + 标题 + 副标题。 */
class OnboardingPagerAdapter(
    private val pages: List<OnboardingPage>,
) : RecyclerView.Adapter<OnboardingPagerAdapter.Holder>() {

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Inflating against the parent gives the page the correct layout params; attachToRoot is
        // false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_onboarding_page, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(pages[position])
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These lookups happen once per holder, not on every bind.
         */
        private val image: ImageView = itemView.findViewById(R.id.onboard_image)
        private val title: TextView = itemView.findViewById(R.id.onboard_title)
        private val subtitle: TextView = itemView.findViewById(R.id.onboard_subtitle)

        fun bind(page: OnboardingPage) {
            image.setImageResource(page.imageRes)
            title.setText(page.titleRes)
            subtitle.setText(page.subtitleRes)
        }
    }
}
