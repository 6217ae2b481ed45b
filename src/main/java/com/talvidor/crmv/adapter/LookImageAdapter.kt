/*
 * Pages through PhotoView instances that already exist. Each page's key object is the PhotoView
 * itself: it is added to the container in instantiateItem and removed in destroyItem, which is why
 * isViewFromObject compares the view with the object directly.
 */
package com.talvidor.crmv.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import uk.co.senab.photoview.PhotoView

class LookImageAdapter(private var list: MutableList<PhotoView>) : PagerAdapter() {

    fun setdata(list: List<PhotoView>) {
        // This clears and refills the same list object passed to the constructor, so the caller's
        // list changes too.
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return list.count()
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any {
        val itemView = list[position]
        container?.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
        container?.removeView(obj as View)
    }


}
