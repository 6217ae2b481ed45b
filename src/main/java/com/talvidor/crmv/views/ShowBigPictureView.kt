/*
 * Shows pictures in a full-screen overlay with two modes. setImage shows one zoomable PhotoView
 * for a single URL, while setImages fills a ViewPager with a new PhotoView per URL and jumps to a
 * chosen page, and each mode hides the other's view. Long-pressing a picture opens an action sheet
 * whose action reloads that URL as a bitmap through Glide, saves it to the album under a name
 * built from the URL's last path segment, and reports the outcome. Tapping the single photo or the
 * close label hides the whole overlay.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.LookImageAdapter
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper

import uk.co.senab.photoview.PhotoView

class ShowBigPictureView:RelativeLayout {
    private var photoView: PhotoView? = null
    private var closeBtn: TextView? = null
    private var scrollview: ViewPager? = null
    private var adapter: LookImageAdapter? = null
    constructor(context: Context):super(context) {
        initLayout(context)
    }
    constructor(context: Context,attrs:AttributeSet):super(context,attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.show_big_picture_view,this)
        scrollview = view.findViewById(R.id.view_pager1) as ViewPager?
        closeBtn = view.findViewById(R.id.close_btn) as TextView?
        closeBtn?.setOnClickListener{
            // Hides the whole overlay; nothing in this class makes it visible again, since
            // setImage and setImages only toggle the inner views.
            visibility = GONE
        }
        photoView = findViewById(R.id.photo_view) as PhotoView?
        photoView?.setOnViewTapListener { view, x, y ->
            visibility = GONE
        }
        photoView?.setOnLongClickListener {

            ActionSheetDialog(context)
                    .addAction(LanguagesHelper.sheetSaveToAlbum) {
                        Glide.with(context)
                                .load(photoUrl)
                                .asBitmap()
                                .into(object : SimpleTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                        // photoUrl is read when the bitmap arrives, not when the
                                        // sheet opens; for example, "pics/2/b.jpg" gives
                                        // "crmv_b.jpg", and a trailing slash leaves just "crmv_".
                                        val fileName = "crmv_" + photoUrl.split("/").last();
                                        // A null bitmap shows no message at all; only a loaded
                                        // bitmap leads to the save and the success or failure
                                        // message.
                                        if (resource != null)
                                            Global.showMessage(if (FileHelper.saveToAlbum(context, resource, fileName)) "保存成功" else "保存失败")
                                    }
                                })
                    }.show()
            true
        }
    }

    fun setImage(path:String){
        photoView?.visibility = View.VISIBLE
        scrollview?.visibility = View.GONE
        // Stored for the long-press save on the single photo, which uses whatever path the latest
        // setImage call stored.
        photoUrl = path
        val photoView = this.photoView ?: return
        Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(photoView)
    }

    /**
     * Only single-image mode reads this field; pager pages capture their own URLs.
     */
    private var photoUrl = ""
    fun setImages(path:List<String>,current:Int){
        photoView?.visibility = View.GONE
        scrollview?.visibility = View.VISIBLE
        val datalist: ArrayList<PhotoView> = ArrayList()
        // An empty list gives an empty range, so the pager gets no pages.
        for (i in 0..(path.size - 1)) {
            val url = path[i]
            val photoView = PhotoView(context)
            // Each page captures its own url, so saving from the pager uses that page's address
            // and never photoUrl.
            photoView.setOnLongClickListener {

                ActionSheetDialog(this.context)
                        .addAction(LanguagesHelper.sheetSaveToAlbum) {
                            val context = this.context;
                            val fileName = "crmv_" + url.split("/").last();
                            Glide.with(context)
                                    .load(url)
                                    .asBitmap()
                                    .into(object : SimpleTarget<Bitmap>() {
                                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                            if (resource != null)
                                                Global.showMessage(if (FileHelper.saveToAlbum(context, resource, fileName)) "保存成功" else "保存失败")
                                        }
                                    })
                        }.show()
                true
            }
            // Loads asynchronously and shows the default image until the URL resolves.
            Glide.with(context).load(url).placeholder(R.mipmap.default_image).into(photoView)
            datalist.add(photoView)
        }
        // The first call creates and attaches the adapter; later calls pass the new page list to
        // the same adapter through setdata, and no adapter is attached again.
        if (adapter == null) {
            adapter = LookImageAdapter(datalist)
            scrollview?.adapter = adapter
        } else {
            this.adapter?.setdata(datalist)
        }
        // Set after the pages are in place; for example, current 2 with three URLs opens on the
        // third picture.
        scrollview?.currentItem = current
    }
}
