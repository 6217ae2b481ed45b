/*
 * Hosts the edit screen for one form field. The caller passes a serialized field model, the
 * current value and its context as intent extras, and the screen shows either one child fragment
 * chosen by field type or a rich-text editor for HTML fields. Child fragments report back through
 * lambda handles bound here. Select-style fragments finish at once with RESULT_OK; text,
 * multi-select, location, photo and HTML values are returned when the title bar's right button
 * runs saveValueEvent. Detail (row list) fields open FormActivity or ListActivity2 to add or edit
 * rows, merge the returned rows, run formulas if any are configured, and send the whole list back
 * on back press. Photo fields gather files from the camera, a gallery or a video picker in
 * onActivityResult, and may draw the account name, last address and time onto camera shots.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.anhdxy.picturegallery.util.Anhdxy
import com.anhdxy.picturegallery.util.SelectType
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.lzy.imagepicker.bean.ImageItem
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.fragment.FieldEditDetailFragment
import com.talvidor.crmv.fragment.FieldEditFileFragment
import com.talvidor.crmv.fragment.FieldEditInputTextFragment
import com.talvidor.crmv.fragment.FieldEditLocationFragment
import com.talvidor.crmv.fragment.FieldEditLocationGGFragment
import com.talvidor.crmv.fragment.FieldEditMultiSelectFragment
import com.talvidor.crmv.fragment.FieldEditProvinceCityFragment
import com.talvidor.crmv.fragment.FieldEditSelectFragment
import com.talvidor.crmv.fragment.FieldEditSelectListTreeFragment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SoftKeyBoardListener
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.util.KeyboardUtils
import com.talvidor.crmv.util.LocationUtil
import com.talvidor.crmv.util.SelectMediaUtil
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.SheetDialog
import jp.wasabeef.richeditor.RichEditor
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.Date

/**
 * Implements the location listener so createFileFragment can hand this activity to LocationUtil;
 * addresses arrive in onReceiveLocation for photo watermarks.
 */
class FieldEditActivity : Activity(), BDLocationListener {
    /**
     * Extra keys and request codes shared with callers and with the activities started from here.
     */
    companion object {
        // intent extral key
        const val INTENT_EXTRA_FIELD_MODEL = "FIELD_MODEL"
        /**
         * Carries the field's current value on entry and the edited value in every result intent
         * this activity sets.
         */
        const val INTENT_EXTRA_FIELD_VALUE = "FIELD_VALUE"
        /**
         * Holds the same string as INTENT_EXTRA_FIELD_VALUE, so both putExtra calls in the select
         * handle write one extra, and the second call overwrites it with the same value.
         */
        const val INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE = "FIELD_VALUE"
        /**
         * JSON array text of option objects read by the select fragment; a toggle field ignores it
         * and builds its own true/false pair.
         */
        const val INTENT_EXTRA_OPTION_LIST = "OPTION_LIST"
        /**
         * Read with a default of true, so a caller that omits it gets a read-only screen.
         */
        const val INTENT_EXTRA_READONLY = "READONLY"
        /**
         * String list handed unchanged to the province/city fragment.
         */
        const val INTENT_EXTRA_AREA_LIST = "AREA_LIST"
        /**
         * JSON object text of the parent form's values; when the extra is empty, superFormValues
         * stays null.
         */
        const val INTENT_EXTRA_SUPER_FORM_VALUES = "SUPER_FORM_VALUES"
        /**
         * When true, the detail fragment gets setAddEnable(false).
         */
        const val INTENT_EXTRA_DISABLE_DETAIL_ADD = "DISABLE_DETAIL_ADD"
        /**
         * When non-empty, this title replaces the field label in initTitleView.
         */
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        /**
         * JSON array passed to FieldHelper.validateFieldValueOfBase when text and number fields
         * are saved.
         */
        const val INTENT_EXTRA_LINKAGE_REGEX_LIST = "LINKAGE_REGEX_LIST"
        /**
         * Key under which FormActivity returns one detail row; it is checked before the array key.
         */
        const val INTENT_EXTRA_BACK_PASS_FORM_VALUES = "FORM_VALUES"
        /**
         * Key for an array of rows from FormActivity; read only when the single-row key gives no
         * object.
         */
        const val INTENT_EXTRA_BACK_PASS_FORM_VALUES1 = "FORM_VALUES1"

        // intent request code
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE: Int = 3001
        /**
         * Album pick; its result branch copies the chosen image through PhotoHelper.saveImage
         * before adding it.
         */
        const val REQUEST_CODE_ACTION_GET_CONTENT: Int = 3002
        /**
         * Used when FormActivity adds or edits a detail row; the reply is merged by setDetailItem
         * or setDetailItemArr.
         */
        const val REQUEST_CODE_EDIT_DETAIL: Int = 3003
        /**
         * Used when ListActivity2 returns a picked record that becomes a new detail row through
         * parseValuesOfPopCondition.
         */
        const val REQUEST_CODE_SELECT_DETAIL = 3004

        /**
         * Its result branch accepts only result code 1004 and reads a list of ImageItem.
         */
        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 3005
    }


    // 子视图控制器


    private var locationFragment: FieldEditLocationFragment? = null
    /**
     * The location fragment this activity actually creates; the search bar forwards queries to it,
     * and saveValueEvent reads its locationJson.
     */
    private var locationFragmentGG: FieldEditLocationGGFragment? = null

    /**
     * Made visible only by createLocationFragment; the keyboard listener starts a search only
     * while it is visible.
     */
    private var searchBar: RelativeLayout? = null;
    /**
     * Query input; hiding the keyboard clears its focus and searches for its text if that text is
     * non-empty.
     */
    private var searchBarEditText: EditText? = null;
    /**
     * Cancel label of the search bar; it turns to the search-cancel colour on focus and back to
     * gray on cancel or keyboard hide.
     */
    private var cancleBtn: TextView? = null;

    /**
     * Created and registered in onCreate only for detail fields, and unregistered in onDestroy.
     */
    private var eventService: EventBusService? = null

    // 子视图控制器


    private var detailFragment: FieldEditDetailFragment? = null






    /** ------------------ varibable ----------------- **/
    private var fieldModel: FieldModel? = null
    /**
     * Target file made before the camera opens; the capture branch of onActivityResult reads the
     * photo from this path, not from the result intent.
     */
    private var photographFilePath: File? = null
    /** ------------------- extral data ----------------- **/
    private var fieldValue: String = ""
    /**
     * Last address from onReceiveLocation; it stays empty until the first fix and is drawn onto
     * watermarked photos.
     */
    private var locationStr: String = ""
    /**
     * Options for select fields, parsed from INTENT_EXTRA_OPTION_LIST.
     */
    private var optionList: List<JSONObject> = listOf()
    /**
     * Starts true, like the intent default, and is overwritten in initEnterData.
     */
    private var readonly: Boolean = true
    /**
     * Areas for the province/city fragment; empty when the extra is missing.
     */
    private var areaList: List<String> = listOf()
    /**
     * Replaced whole by UPDATE_MAIN_FORM_VALUES events and patched by UPDATE_FIELD_VALUE events,
     * so new and edited detail rows see parent form changes made while this screen is open.
     */
    private var superFormValues: JSONObject? = null
    /**
     * Read from INTENT_EXTRA_DISABLE_DETAIL_ADD and passed inverted to the detail fragment.
     */
    private var disableDetailAdd: Boolean = false
    /**
     * Title override read in initTitleView.
     */
    private var enterTitle: String = ""
    /**
     * Extra validation rules applied when a text or number value is saved.
     */
    private var linkageRegexList: List<JSONObject> = listOf()

    /**
     * Title bar; it is hidden while the batch delete bar or the POI search view is shown.
     */
    private var titleView: CustomTitleView? = null

    /**
     * Batch delete bar that takes the title bar's place while the detail fragment is in edit mode.
     */
    private var batchOperationView: BatchOperationView? = null

    /**
     * Image viewer overlay shown by fileFragmentShowBigPictureHandle for image paths.
     */
    private var showBigPictureView: ShowBigPictureView?= null

    /**
     * Set only by initHtmlEditorField; saveValueEvent returns its HTML.
     */
    private var htmlEditor: RichEditor? = null

    /**
     * Handles are lambdas ending in Unit so they fit the bind methods of views and fragments; back
     * goes through onBackPressed so detail fields still return their rows.
     */
    private val titleViewBackHandle = {
        onBackPressed()
        Unit
    }
    /**
     * Default right-button action; initTitleView rebinds it for detail fields.
     */
    private val titleViewRightHandle = {
        saveValueEvent()
        Unit
    }
    /**
     * Enters multi-row delete mode: swaps the title bar for the batch bar with a count of "0",
     * binds cancel and confirm only the first time (isBoundHandle false), then opens the
     * fragment's edit mode.
     */
    private val titleViewRightOfDetailHandle = {
        titleView?.visibility = View.GONE
        batchOperationView?.visibility = View.VISIBLE
        batchOperationView?.setTitleText(LanguagesHelper.uiFieldDeleteDetail("0"))
        if (batchOperationView?.isBoundHandle == false) {
            // bind cancel
            batchOperationView?.bindCancel(batchOperationViewCancelHandle)
            // bind confirm
            batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)
        }

        detailFragment?.openEditMode(true)
        Unit
    }
    /**
     * Leaves edit mode and reports false to editResultComplete; the confirm handle below reports
     * true.
     */
    private val batchOperationViewCancelHandle = {
        titleView?.visibility = View.VISIBLE
        batchOperationView?.visibility = View.GONE
        detailFragment?.editResultComplete(false)
        Unit
    }
    /**
     * Same view swap as cancel, but passes true to editResultComplete.
     */
    private val batchOperationViewConfirmHandle = {
        titleView?.visibility = View.VISIBLE
        batchOperationView?.visibility = View.GONE
        detailFragment?.editResultComplete(true)
        Unit
    }
    // child call handle
    private val selectFragmentDidSelectedItemHandle = { item: JSONObject ->
        val fieldValue = item.parseString("value")
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_FIELD_VALUE, fieldValue)
        intent.putExtra(INTENT_EXTRA_BACK_EFFERENT_FIELD_VALUE, fieldValue)
        setResult(Activity.RESULT_OK, intent)
        finish()
        Unit
    }
    /**
     * Hides the title bar while the POI search view is open and shows it again when the view
     * closes.
     */
    private val locationFragmentOpenPoiSearchViewHandle = { isOpen: Boolean ->
        titleView?.visibility = if (isOpen) View.GONE else View.VISIBLE
        Unit
    }
    /**
     * Returns the chosen area string as the field value and finishes at once, with no save step.
     */
    private val provinceCityFragmentDidSelectedAreaHandle = {item: String ->
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_FIELD_VALUE, item)
        setResult(Activity.RESULT_OK, intent)
        finish()
        Unit
    }

    /**
     * Loads the whole file into memory through getByetsFromFile and wraps the bytes in a stream.
     */
    fun getByteArrayInputStream(file: File): ByteArrayInputStream {
        return ByteArrayInputStream(getByetsFromFile(file))

    }
    /**
     * Sizes the buffer from file.length() and loops because one read may return fewer bytes than
     * requested. If the file cannot be opened or a read fails, the buffer is returned as it
     * stands, with the unread tail still zero.
     */
    fun getByetsFromFile(file: File): ByteArray {
        var fis: FileInputStream? = null
        val bb = ByteArray(file.length().toInt())
        try {
            fis = FileInputStream(file)
        }catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        var position = 0
        // The loop ends when the buffer is full, when read returns -1, or on an IOException.
        while(position != bb.size){
            if(fis == null){
                break
            }
            try {
                val i = fis.read(bb, position, bb.size - position)
                if (i < 0) {
                    break
                }
                position += i
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        try {
            fis?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return  bb
    }

    /**
     * Picks how a detail row is added. A non-empty detailPopCondition with viewType "list" and
     * isAddEmpty false opens a record list (addDetailOfPopCondition); every other case opens a
     * blank form. Examples: {"viewType":"list"} gives the list,
     * {"viewType":"list","isAddEmpty":true} gives the form, {} gives the form.
     */
    private val detailFragmentAddHandle = {
        val detailPopCondition = fieldModel?.detailPopCondition ?: JSONObject()
        if (detailPopCondition.keys().hasNext()) {
            val isAddEmpty = detailPopCondition.parseBoolean("isAddEmpty")
            val viewType = detailPopCondition.parseString("viewType")
            if (isAddEmpty || viewType != "list") {
                addDetailOfForm()
            }
            else {
                addDetailOfPopCondition()
            }
        }
        else {
            addDetailOfForm()
        }
        Unit
    }
    /**
     * Opens a tapped detail row in FormActivity. isUpdate true leads to the view layout and
     * operation type 0; false leads to the edit layout and type 3.
     */
    private val detailFragmentDidSelectedItemHandle = {item: JSONObject ->
        val moduleId = this.fieldModel?.moduleId ?: ""
        var viewId = this.fieldModel?.viewViewId ?: ""
        var isUpdate = readonly
        if (!isUpdate) {
            // check update permission
            var updateBtnItem: JSONObject? = null
            // On an editable screen only the first btnCondition entry with itemId "update" counts;
            // a true result from isForbiddenOfDetailOperation sends the row down the view branch.
            val btnConditionArr = this.fieldModel?.btnCondition?.toJSONArray()?.toJSONList() ?: listOf<JSONObject>()
            for (tempItem in btnConditionArr) {
                if (tempItem.parseString("itemId") == "update") {
                    updateBtnItem = tempItem
                    break
                }
            }
            if (updateBtnItem != null) {
                isUpdate = FieldHelper.isForbiddenOfDetailOperation(updateBtnItem, this.superFormValues ?: JSONObject(), item)
            }
        }
        if (isUpdate) {
            // With no viewViewId, the view id is built from the module id plus "MView".
            if (viewId.isEmpty()) {
                viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MView"
            }
        }
        else {
            // The edit branch takes editViewId and falls back to the module id plus "MEdit".
            viewId = this.fieldModel?.editViewId ?: ""
            if (viewId.isEmpty()) {
                viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MEdit"
            }
        }
        if (this.fieldModel?.detailPopCondition != null) {
            val detailPopCondition = this.fieldModel?.detailPopCondition
            val tempViewId = detailPopCondition?.parseOptString("editViewId")
            if (!tempViewId.isNullOrEmpty()) {
                viewId = tempViewId!!
            }
        }

        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_OPERATION_TYPE", if (isUpdate) {0} else {3})
        intent.putExtra("FORM_VALUES", item.toString())
        intent.putExtra("ENTER_DETAILS", this.detailFragment?.getFieldValue())
        intent.putExtra("ENTER_DETAIL_EDIT_ROW", this.detailFragment?.getEditRow() as Serializable?)
        intent.putExtra("ENTER_SUPER_FORM_VALUES", this.superFormValues?.toString())
        intent.putExtra("DETAIL_FIELD_MODEL", this.fieldModel?.fieldJson.toString())
        intent.putExtra("ChaiFen_MODEL", this.fieldModel?.isHideCF as Serializable?)
        if (readonly) {
            // A read-only screen starts the form with operations disabled and waits for no result,
            // so nothing is merged back.
            intent.putExtra("IS_DISABLE_OPERATION", true)
            startActivity(intent)
        }
        else {
            // The reply comes back under REQUEST_CODE_EDIT_DETAIL and replaces the row at the
            // fragment's edit row.
            startActivityForResult(intent, REQUEST_CODE_EDIT_DETAIL)
        }

        Unit
    }
    /**
     * Keeps the batch bar title in step with the selection text the detail fragment reports.
     */
    private val detailFragmentUpdateEditTitleHandle = {item: String ->
        batchOperationView?.setTitleText(item)
        Unit
    }
    private var fileFragment: FieldEditFileFragment? = null
    /**
     * Creates the photo file first and keeps it in photographFilePath, because the capture result
     * is read from that file. A null intent from PhotoHelper.goCamera means no camera is started.
     */
    private val fileFragmentPhotographHandle = {
        val file = ExternalStorageHelper.createPhotoPath(this)
        photographFilePath = file
        val intent = PhotoHelper.goCamera(this, file)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
        }
        Unit
    }
    val selectMediaUtil = SelectMediaUtil()
    /**
     * Opens the Anhdxy gallery for up to 9 pictures without cropping; its result is read in the
     * onActivityResult branch that calls Anhdxy.obtainResult. The Int argument is ignored.
     */
    private val fileFragmentSelectPhotoHandle = {_: Int ->
        Anhdxy.from(this)
            .setMaxSelectedSize(9)
            .setCrop(false)
            .setSelectType(SelectType.MULTI)
            .choose()
        Unit
    }
    /**
     * Starts a system video picker with request code 66, which the matching onActivityResult
     * branch handles by copying the file.
     */
    private val fileFragmentSelectVoideHandle = {_: Int ->

        val intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, 66);
        Unit
    }

    /**
     * Dispatches on file extension: images open the in-app viewer, ".mp4" paths play online or
     * inline, and anything else goes to an ACTION_VIEW intent.
     */
    private val fileFragmentShowBigPictureHandle = {path: String, position: Int ->
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("jpeg")) {
            showBigPictureView?.visibility = View.VISIBLE
            // The fragment's file list is a JSON array string; all image entries in it are
            // collected so the viewer can swipe through every picture, not only the tapped one.
            val files = fileFragment?.getFiles()

            val fileModels = files?.toJSONArray()?.toJSONList()
            val imagePaths = mutableListOf<String>()

            if (fileModels != null) {
                for (file in fileModels) {
                    // Entries with localPath use it; uploaded entries get a server address from
                    // their name through UrlHelper.getFileAddress, so local and remote images
                    // appear together.
                    var filePath = if (file!!.has("localPath")) file!!.parseString("localPath") else {
                        var name = file.parseString("name")
                        UrlHelper.getFileAddress(name)
                    }
                    if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith("jpeg")) {
                        imagePaths.add(filePath)
                    }
                }
            }
            // indexOf gives -1 when the tapped path is not among the collected paths; max clamps
            // that to 0, so the viewer opens on the first image.
            val index = imagePaths.indexOf(path)
            showBigPictureView?.setImages(imagePaths, Math.max(index, 0))
        }
        else if (path.endsWith(".mp4")) {
            var  url = path
            // The "http" prefix also matches "https" URLs, which go to an external viewer.
            if (url.startsWith("http")) {
                val url1 = Uri.parse(url!!)
                if (url1 != null) {
                    val intent = Intent(Intent.ACTION_VIEW, url1)
                    startActivity(intent)
                }
            } else {
                // A local video plays in the inline overlay; the cancel label stops playback and
                // hides the overlay, the player and itself.
                val videoBg = findViewById<View>(R.id.videoView_bg)
                videoBg.visibility = View.VISIBLE
                val videoView = findViewById<VideoView>(R.id.videoView)
                videoView.visibility = View.VISIBLE
                videoView.setVideoPath(path)
                videoView.start()
                val cancle = findViewById<TextView>(R.id.quxiao)
                cancle.visibility = View.VISIBLE
                cancle.setOnClickListener {
                    // close the local video player
                    videoView.stopPlayback()
                    videoBg.visibility = View.GONE
                    videoView.visibility = View.GONE
                    cancle.visibility = View.GONE
                }
            }
        }
        else {
            // Other file types go to whatever app handles the URI.
            val url1 = Uri.parse(path)
            if (url1 != null) {
                val intent = Intent(Intent.ACTION_VIEW, url1)
                startActivity(intent)
            }
        }
        Unit
    }
    private var selectListTreeFragment: FieldEditSelectListTreeFragment? = null
    /**
     * Returns the whole selected node, as JSON text, as the field value and finishes at once.
     */
    private val selectListTreeFragmentDidSelectedItemHandle = {item: JSONObject ->
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_FIELD_VALUE, item.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
        Unit
    }

    private var multiSelectFragment: FieldEditMultiSelectFragment? = null




    /**
     * Uses a keyboard hide as the search trigger: focus is cleared, the cancel label turns gray,
     * and a visible search bar with non-empty text searches the location fragment. Empty text
     * starts no search.
     */
    private fun setListenerKeyBord() {
        //添加监听键盘
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow(height: Int) {
                System.out.print("键盘弹出")

            }

            override fun keyBoardHide(height: Int) {
                System.out.print("键盘隐藏")
                searchBarEditText?.clearFocus()
                cancleBtn?.setTextColor(this@FieldEditActivity.getResources().getColor(R.color.gray_label))
                if (searchBar != null && searchBar!!.visibility == View.VISIBLE) {
                    System.out.print("开始搜索")

                    if (searchBarEditText?.text.toString().isNotEmpty()) {

                        locationFragmentGG?.startSearchKey(searchBarEditText?.text.toString())

                    }
                }
            }
        })
    }

    /**
     * Order matters: views are looked up before the keyboard listener and fragments use them, and
     * intent data is parsed before the title and fragment setup read fieldModel, fieldValue and
     * readonly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_field_edit)

        initInjectViews()
        setListenerKeyBord()
        initEnterData()
        initTitleView()
        // init fragment
        /**format htmlEditorField**/
        if (fieldModel?.xtype == FieldModel.FieldType.HTML_EDITOR_FIELD) {
            // HTML fields put a RichEditor in the frame layout instead of adding a fragment.
            initHtmlEditorField()
        }
        else {
            initFragment()
        }

        // Only detail fields listen for parent form changes, since only detail rows use
        // superFormValues after start.
        if (fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            eventService = EventBusService(eventHandler)
            eventService!!.register()
        }
    }


    /**
     * Uses as? casts, so a missing or different view leaves its field null and the later ?. calls
     * on it do nothing.
     */
    private fun initInjectViews() {
        searchBar = findViewById(R.id.searchbar_gg)
        searchBarEditText = searchBar?.findViewById(R.id.search_view_gg)
        cancleBtn = searchBar?.findViewById(R.id.cancel_text_view_gg)
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view ) as? BatchOperationView
        showBigPictureView = findViewById<View>(R.id.show_big_picture_view) as? ShowBigPictureView

    }

    /**
     * init intent data
     */
    private fun initEnterData() {
        // With no intent, every field keeps its default, including readonly = true.
        if (intent == null) {
            return
        }
        fieldModel = FieldModel((intent.getStringExtra(INTENT_EXTRA_FIELD_MODEL) ?: "").toJSONObject())
        fieldValue = intent.getStringExtra(INTENT_EXTRA_FIELD_VALUE) ?: ""
        optionList = (intent.getStringExtra(INTENT_EXTRA_OPTION_LIST) ?: "").toJSONArray().toJSONList()
        // Defaults to true, matching the field's initial value.
        readonly = intent.getBooleanExtra(INTENT_EXTRA_READONLY, true)
        areaList = intent.getStringArrayListExtra(INTENT_EXTRA_AREA_LIST) ?: listOf()
        val superFormValues = intent.getStringExtra(INTENT_EXTRA_SUPER_FORM_VALUES) ?: ""
        // An empty extra leaves superFormValues null; the detail code later substitutes a new
        // JSONObject.
        if (superFormValues.isNotEmpty()) {
            this.superFormValues = superFormValues.toJSONObject()
        }
        disableDetailAdd = intent.getBooleanExtra(INTENT_EXTRA_DISABLE_DETAIL_ADD, false)
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        linkageRegexList = (intent.getStringExtra(INTENT_EXTRA_LINKAGE_REGEX_LIST) ?: "").toJSONArray().toJSONList()
    }
    /**
     * Title precedence: enterTitle, then the field label, then the generic edit text. The
     * right-button text depends on the field type, and detail fields always rebind the right
     * action to delete mode, even when read-only.
     */
    private fun initTitleView() {
        titleView?.setTitle(fieldModel?.label ?: LanguagesHelper.operationEdit)
        // A non-empty enterTitle replaces whatever label was set just before.
        if (enterTitle.isNotEmpty()) {
            titleView?.setTitle(enterTitle)
        }
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
        when(fieldModel?.xtype) {
            FieldModel.FieldType.NUMBER_FIELD,
            FieldModel.FieldType.TEXT_FIELD,
            FieldModel.FieldType.MULTI_SELECT_FIELD,
            FieldModel.FieldType.PHOTO_FIELD -> {
                titleView?.setRightTitle(LanguagesHelper.operationSave)
            }
            FieldModel.FieldType.LOCATION_FIELD -> {
                if (!readonly) {
                    titleView?.setRightTitle(LanguagesHelper.operationSave)
                }
            }
            FieldModel.FieldType.DETAIL_FIELD -> {
                if (!readonly) {
                    titleView?.setRightTitle(LanguagesHelper.operationDelete)
                }
                // Bound on read-only screens too, where no right-button text is set.
                titleView?.bindRight(titleViewRightOfDetailHandle)
            }
            else -> {
            }
        }
    }

    /**
     * init field edit fragment
     */
    private fun initFragment() {
        // With no field model, no fragment is added. Types with no case here fall back to plain
        // text input.
        val fieldModel = this.fieldModel ?: return
        var childFragment: Fragment

        when (fieldModel.xtype) {
            FieldModel.FieldType.NUMBER_FIELD,
            FieldModel.FieldType.TEXT_FIELD -> {
                childFragment = createInputTextFragment()
            }
            FieldModel.FieldType.TOGGLE_FIELD,
            FieldModel.FieldType.SELECT_FIELD -> {
                childFragment = createSelectFragment()
            }
            FieldModel.FieldType.MULTI_SELECT_FIELD -> {
                childFragment = createMultiSelectFragment()
            }
            FieldModel.FieldType.LOCATION_FIELD -> {
                childFragment = createLocationFragment()
            }
            FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                childFragment = createProvinceCityFragment()
            }
            FieldModel.FieldType.DETAIL_FIELD -> {
                childFragment = createDetailFragment()
            }
            FieldModel.FieldType.PHOTO_FIELD -> {
                childFragment = createFileFragment()
            }
            FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                childFragment = createSelectListTreeFragment()
            }
            else -> {
                // The fallback reuses the text fragment, so save reads its content like a text
                // field's.
                childFragment = createInputTextFragment()
            }
        }

        // add child fragment
        val fragmentManager = this.fragmentManager
        // Uses the platform fragment manager, because this is a plain Activity and the child
        // fragments are android.app.Fragment.
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.frame_layout, childFragment).commit()
    }


//格式化Html编辑器
    /**
     * initHtmlEditorField
     */
    private fun initHtmlEditorField() {
        var value = fieldValue!!
        // Turns relative image sources into absolute ones so the editor can load them; e.g.
        // src="/upload/a.png" becomes src=" followed by UrlHelper.fileAddress and /a.png".
        while (value.contains("src=\"/upload")) {
            value = value.replace("src=\"/upload", "src=\"" + UrlHelper.fileAddress)
        }

        var mEditor = RichEditor(this)
        htmlEditor = mEditor
        mEditor!!.setHtml(value)
        // Editable unless read-only; Save hands the editor's HTML back.
        mEditor!!.setInputEnabled(!readonly)
        if (!readonly) titleView?.setRightTitle(LanguagesHelper.operationSave)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        val fl = findViewById<FrameLayout>(R.id.frame_layout)
        // The editor fills the frame layout that fragments use for other field types.
        fl?.addView(mEditor!!, layoutParams)
    }


    /**
     * back pressed
     */
    override fun onBackPressed() {
        // For detail fields, back always returns RESULT_OK with the current rows, so back works as
        // save. Other types take the default back path, which finishes without setting a result.
        if (fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            val detailValue = detailFragment?.getFieldValue() ?: ""
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_FIELD_VALUE, detailValue)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
    /**
     * Routes results by request code. File branches wrap each local path as {"localPath": path}
     * and append it through fileFragment.addFiles; detail branches merge rows into the detail
     * list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Video branch: resultCode is not checked; a null data URI ends it. The file is read,
            // copied to a new path from createVoidePath, and added only if reading and saving both
            // succeed.
            66 -> {
                val selectedVideo = data?.getData();
                if (selectedVideo != null) {
                    val filePath = PhotoHelper.getPath(this,selectedVideo)
                    val file = File(filePath)
                    val buffer = ExternalStorageHelper.readFile(file)

                    val targetPath = ExternalStorageHelper.createVoidePath(this)
                    val isSuccess = buffer != null && ExternalStorageHelper.saveFile(targetPath, buffer)
                    if (isSuccess) {
                        fileFragment?.addFiles(listOf("{\"localPath\":\"${targetPath}\"}".toJSONObject()!!))
                    }
                }
            }
            258 -> {
                // Gallery results are read by Anhdxy.obtainResult; null or empty paths are
                // skipped, and each remaining path is added on its own.
                val result = Anhdxy.obtainResult(requestCode, resultCode, data)
                if (result.isNotEmpty()) {
                    for (path in result) {
                        if (!path.isNullOrEmpty()) {
                            fileFragment?.addFiles(listOf("{\"localPath\":\"$path\"}".toJSONObject()!!))
                        }
                    }

                }
            }

            // A cancelled capture adds nothing, although the empty photo file has already been
            // created.
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                // photo
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // Watermark accounts get the account name, the last address (empty if no fix
                // arrived yet) and the current time drawn in white; if drawing returns an empty
                // path, the unmarked original is added.
                if (LoginHelper.accountModel.isShuiYin) {
                    var path = ""
                    path = if (photographFilePath != null) photographFilePath!!.getAbsolutePath() else path
                    var path_temp = path
                    if (photographFilePath != null) {
                        var photograph = photographFilePath!!
                        path_temp = FileHelper.drawTextToImage(this@FieldEditActivity, photograph, LoginHelper.accountModel.name, locationStr, Date().toStringOfDefaultPattern(), Color.WHITE)
                        if (path_temp.isNullOrEmpty()) {
                            path_temp = path
                        }
                    }

                    if (!path_temp.isNullOrEmpty()) {
                        fileFragment?.addFiles(listOf("{\"localPath\":\"$path_temp\"}".toJSONObject()!!))
                    }
                }
                else {
                    var path = ""
                    if (photographFilePath != null) {
                        path = photographFilePath!!.getAbsolutePath()
                    }
                    if (!path.isNullOrEmpty()) {
                        fileFragment?.addFiles(listOf("{\"localPath\":\"$path\"}".toJSONObject()!!))
                    }
                }
            }
            // Single album pick: the URI is copied through PhotoHelper.saveImage, and a null local
            // path adds nothing.
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                // album
                val uri = data?.data
                if (uri != null) {
                    val localPath = PhotoHelper.saveImage(this, uri)
                    if (localPath != null) {
                        fileFragment?.addFiles(listOf("{\"localPath\":\"$localPath\"}".toJSONObject()!!))
                    }
                }
            }
            // A single row takes precedence over a row array; if both are missing, the list is
            // unchanged.
            REQUEST_CODE_EDIT_DETAIL -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                var detailItem: JSONObject? = null
                var detailItemArr: JSONArray? = null

                if (data != null) {
                    detailItem = data.getStringExtra(INTENT_EXTRA_BACK_PASS_FORM_VALUES)?.toJSONObject()
                    detailItemArr = data?.getStringExtra(INTENT_EXTRA_BACK_PASS_FORM_VALUES1)?.toJSONArray()
                }
                if (detailItem != null) {
                    setDetailItem(detailItem)
                }
                else if (detailItemArr != null) {
                    setDetailItemArr(detailItemArr)
                }
            }
            // The picked record comes back as RECORD_DATA JSON and is mapped into a detail row by
            // parseValuesOfPopCondition.
            REQUEST_CODE_SELECT_DETAIL -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                var recordData: JSONObject? = null
                if (data != null) {
                    recordData = data.getStringExtra("RECORD_DATA")?.toJSONObject()
                }
                if (recordData != null) {
                    parseValuesOfPopCondition(recordData)
                }
            }

            REQUEST_CODE_ALBUM_MULTI_SELECT -> {
                // Any result code other than 1004 is ignored. Items with empty paths are skipped,
                // and the rest are added in one addFiles call.
                if (resultCode != 1004) {
                    return
                }
                val array = data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (array != null) {
                    val uris = mutableListOf<JSONObject>()
                    for (item in array) {
                        if (item.path.isEmpty()) {
                            continue
                        }
                        val uri = "{\"localPath\":\"${item.path}\"}".toJSONObject()
                        uris.add(uri)
                    }
                    fileFragment?.addFiles(uris)
                }
            }
        }
    }

    /**
     * Unregisters the event service that onCreate registered for detail fields; for other types
     * eventService is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        eventService?.unregister()
    }


    /********************  factory fragment ****************/

    // text/number field
    private var inputTextFragment: FieldEditInputTextFragment? = null
    /**
     * Kept in a field so saveValueEvent can read the typed text; number fields switch the input to
     * number type.
     */
    private fun createInputTextFragment(): Fragment {
        inputTextFragment = FieldEditInputTextFragment()
        inputTextFragment!!.setContentText(fieldValue ?: "")
        if (fieldModel?.xtype == FieldModel.FieldType.NUMBER_FIELD) {
            inputTextFragment!!.setNumberType()
        }
        return inputTextFragment!!
    }
    // select field
    private fun createSelectFragment(): Fragment {
        val selectFragment = FieldEditSelectFragment()
        // A toggle picks "true" or "false".
        selectFragment.setOptionList(if (fieldModel?.xtype != FieldModel.FieldType.TOGGLE_FIELD) optionList
            else listOf(true, false).map { JSONObject().put("value", "$it").put("text", if (it) LanguagesHelper.otherTrue else LanguagesHelper.otherFalse) })
        // Choosing an option finishes at once with that value, so select and toggle fields need no
        // save.
        selectFragment.bindDidSelectedItem(selectFragmentDidSelectedItemHandle)
        return selectFragment
    }

    /**
     * Items come from the field model, and the current value string preselects entries;
     * saveValueEvent reads getSelectedValues.
     */
    private fun createMultiSelectFragment() : Fragment{
        multiSelectFragment = FieldEditMultiSelectFragment()
        if (fieldModel != null) {
            multiSelectFragment!!.setItemList(fieldModel!!.items)
        }
        multiSelectFragment!!.setSelectedValues(fieldValue!!)
        return  multiSelectFragment!!
    }
    // location field
    private fun createLocationFragment(): Fragment {
        // Shows the search bar and clears the title so the bar heads the screen. Focus colours the
        // cancel label; cancel clears the search, the text and the focus, and hides the keyboard.
        searchBar?.visibility = View.VISIBLE
        titleView?.setTitle("")
        searchBarEditText?.setOnFocusChangeListener({ view, hasFocus ->
            run {
                if (hasFocus) {
                    cancleBtn?.setTextColor(this@FieldEditActivity.getResources().getColor(R.color.list_search_cancel_color))
                }
            }

        })
        cancleBtn?.setOnClickListener  { want ->
            run {
                locationFragmentGG?.cancleSearch()
                searchBarEditText?.clearFocus()
                searchBarEditText?.setText(null)
                cancleBtn?.setTextColor(this@FieldEditActivity.getResources().getColor(R.color.gray_label))
                KeyboardUtils.hideKeyboard(searchBarEditText!!)
            }

        }
        locationFragmentGG = FieldEditLocationGGFragment()
        // Position updates need an editable screen. Map interaction also needs fieldModel.location
        // to be false; with no model, only readonly decides. Example: location true and readonly
        // false give locating on and interaction off.
        locationFragmentGG!!.setLocationEnabled(!readonly)
        locationFragmentGG!!.setInteractionEnabled((fieldModel?.let { !it.location } ?: true) && !readonly)
        if (!fieldValue.isNullOrEmpty()) {
            // A stored value becomes the fragment's starting location JSON.
            locationFragmentGG!!.locationJson = fieldValue.toJSONObject()
        }
        locationFragmentGG!!.setZoomLevel(fieldModel?.zoomLevel)
        locationFragmentGG!!.bindOpenPoiSearchView(locationFragmentOpenPoiSearchViewHandle)
        return locationFragmentGG!!
    }
    // province city field
    private fun createProvinceCityFragment(): Fragment {
        val provinceCityFragment = FieldEditProvinceCityFragment()
        provinceCityFragment.setAreaList(this.areaList)
        provinceCityFragment.bindDidSelectedArea(provinceCityFragmentDidSelectedAreaHandle)
        return provinceCityFragment
    }
    // detail field
    private fun createDetailFragment(): Fragment {
        // The detail fragment gets read-only and add flags, the field model, parent values and the
        // current rows; the view model may arrive later, when the module callback runs.
        detailFragment = FieldEditDetailFragment()
        detailFragment!!.setReadOnly(readonly)
        detailFragment!!.setAddEnable(!disableDetailAdd)
        if (fieldModel != null) {
            detailFragment!!.setFieldModel(fieldModel!!)
            // Loaded when not yet cached: the rows' view and formulas need the detail module.
            ModuleHelper.getModule(this, fieldModel!!.moduleId) { module ->
                if (module != null) {
                    val viewModel = module!!.getViewModel(fieldModel!!.viewId)
                    if (viewModel != null) {
                        detailFragment!!.setViewModel(viewModel)
                    }
                }
            }
        }
        // A null parent form is passed as a new empty JSONObject.
        detailFragment!!.setSuperFormValues(if(superFormValues== null) JSONObject() else superFormValues!!)
        detailFragment!!.setFieldValue(fieldValue)
        detailFragment!!.bindAdd(detailFragmentAddHandle)
        detailFragment!!.bindDidSelectedItem(detailFragmentDidSelectedItemHandle)
        detailFragment!!.bindUpdateEditTitle(detailFragmentUpdateEditTitleHandle)
        return detailFragment!!
    }
    // file fragment
    private fun createFileFragment(): Fragment {
        // Location is requested only for watermark accounts; the address arrives in
        // onReceiveLocation before or after a photo is taken.
        if(LoginHelper.accountModel.isShuiYin) {
            LocationUtil.startLocation(this, this)
        }
        fileFragment = FieldEditFileFragment()
        fileFragment!!.setExistingFiles(fieldValue)
        // With no model, up to 9 files are allowed and camera-only mode is off.
        fileFragment!!.setMaxNum(fieldModel?.maxNum ?: 9)
        fileFragment!!.setByCamera(fieldModel?.byCamera ?: false)
        fileFragment!!.bindPhotograph(fileFragmentPhotographHandle)
        fileFragment!!.bindSelectPhoto(fileFragmentSelectPhotoHandle)
        fileFragment!!.bindSelectVoide(fileFragmentSelectVoideHandle)
        fileFragment!!.bindShowBigPicture(fileFragmentShowBigPictureHandle)
        return fileFragment!!
    }
    // select list tree fragment
    private fun createSelectListTreeFragment(): Fragment {
        // The tree fragment gets the field model and finishes this screen through its selection
        // handle.
        selectListTreeFragment = FieldEditSelectListTreeFragment()
        selectListTreeFragment!!.setFieldModel(fieldModel)
        selectListTreeFragment!!.bindDidSelectedItem(selectListTreeFragmentDidSelectedItemHandle)
        return selectListTreeFragment!!
    }

    /// save value event
    private fun saveValueEvent() {
        // Collects the value for the field type. A failed text or number check returns without
        // finishing, so the user stays on the screen; a read-only HTML field also returns without
        // a result. Types with no branch finish with an empty value.
        val fieldModel = this.fieldModel ?: return
        var tempFieldValue = ""
        when(fieldModel!!.xtype) {
            FieldModel.FieldType.NUMBER_FIELD,
            FieldModel.FieldType.TEXT_FIELD -> {
                val contentText = inputTextFragment?.getContentText()
                tempFieldValue = contentText ?: ""
                if (!FieldHelper.validateFieldValueOfBase(fieldModel, tempFieldValue, linkageRegexList)) {
                    return
                }
            }
            FieldModel.FieldType.MULTI_SELECT_FIELD -> {
                val selectedValues = multiSelectFragment?.getSelectedValues()
                tempFieldValue = selectedValues ?: ""
            }
            FieldModel.FieldType.LOCATION_FIELD -> {
                val locationJson = locationFragmentGG?.locationJson
                tempFieldValue = locationJson?.toString() ?: ""

            }
            FieldModel.FieldType.PHOTO_FIELD -> {
                val files = fileFragment?.getFiles()
                tempFieldValue = files ?: ""
            }
            FieldModel.FieldType.HTML_EDITOR_FIELD -> {
                if (readonly) return
                tempFieldValue = htmlEditor?.html ?: ""
            }
            else -> {
            }
        }

        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_FIELD_VALUE, tempFieldValue)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }



    /// set detail item
    private fun setDetailItemArr(detailArr: JSONArray) {
        // With an edit row, the row at that index is removed (only if in range) and each returned
        // row is inserted there with "num" = "1". Since every insert uses the same index, the
        // order flips: [A,B,C], row 1, returned [X,Y] gives [A,Y,X,C]. Without an edit row, rows
        // are appended in order.
        val editRow = this.detailFragment?.getEditRow()
        val detailList = this.detailFragment?.getDetailList()
        var tempDetailList = detailList?.toMutableList() ?: mutableListOf<JSONObject>()
        if (editRow != null) {
            if (tempDetailList.size > editRow) {
                tempDetailList.removeAt(editRow)
            }
            // This local list shadows the fragment's list read above; only the returned rows are
            // walked.
            val detailList = detailArr.toJSONList()
            for (detail in detailList) {
                detail.put("num","1")
                tempDetailList.add(editRow, detail)
            }
        }
        else {

            for (detail in  detailArr.toJSONList()) {
                tempDetailList.add(detail)
            }
        }
        // formula
        if (this.fieldModel != null) {
            if (this.fieldModel!!.formulaList.isNotEmpty()) {
                detailsFormuleCalculate(tempDetailList)
                // callback set list
            }
            else {
                this.detailFragment?.updateDetailList(tempDetailList)
            }
        }
    }
    /**
     * Replaces the row at the edit row when that index is in range and appends when there is none;
     * an out-of-range edit row leaves the list unchanged, and it is still pushed back.
     */
    private fun setDetailItem(detail: JSONObject) {
        val editRow = this.detailFragment?.getEditRow()
        val detailList = this.detailFragment?.getDetailList()
        var tempDetailList = detailList?.toMutableList() ?: mutableListOf<JSONObject>()

        if (editRow != null) {
            if (tempDetailList.size > editRow!!) {
                tempDetailList[editRow] = detail
            }
        }
        else {
            tempDetailList.add(detail)
        }
        // formula
        if (this.fieldModel != null) {
            // With formulas configured, the list reaches the fragment only after all formula
            // callbacks finish; with no field model, nothing is pushed.
            if (this.fieldModel!!.formulaList.isNotEmpty()) {
                detailsFormuleCalculate(tempDetailList)
                // callback set list
            }
            else {
                this.detailFragment?.updateDetailList(tempDetailList)
            }
        }
    }

    /// add detail of form
    private fun addDetailOfForm() {
        // Needs a module id; an empty one shows the not-configured hint and opens nothing. View id
        // precedence: addViewId in detailPopCondition, then the field's addViewId, then the module
        // id plus "MAdd".
        val fieldModel = this.fieldModel ?: return

        val moduleId = fieldModel.moduleId ?: return
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        // add view id

        var viewId = this.fieldModel?.addViewId ?: ""
        if (viewId.isEmpty()) {
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MAdd"
        }
        // init super data
        var initValuesOfDetail: JSONObject? = null
        if (this.fieldModel?.detailPopCondition != null) {
            val detailPopCondition = fieldModel.detailPopCondition
            if(detailPopCondition != null) {
                // optional add view id
                val tempViewId = detailPopCondition.parseString("addViewId")
                if (tempViewId.isNotEmpty()) {
                    viewId = tempViewId
                }
                // parse select field values
                val selectValues = detailPopCondition.parseString("selectValues")
                val superForm = this.superFormValues
                if (selectValues.isNotEmpty() && superForm != null) {
                    // selectValues maps parent form values into the new row's starting values;
                    // with no parent form, the form opens empty.
                    initValuesOfDetail = FieldHelper.parsePopDetailInitValues(selectValues, superForm)
                }
            }
        }

        val intent = Intent(this, FormActivity::class.java)

        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_OPERATION_TYPE", 3)
        intent.putExtra("FORM_VALUES", initValuesOfDetail?.toString())
        intent.putExtra("ENTER_DETAILS", this.detailFragment?.getFieldValue())
        intent.putExtra("ENTER_SUPER_FORM_VALUES", this.superFormValues?.toString())
        intent.putExtra("DETAIL_FIELD_MODEL", this.fieldModel?.fieldJson.toString())

        startActivityForResult(intent, REQUEST_CODE_EDIT_DETAIL)
    }
    /// add detail of popCondition
    private fun addDetailOfPopCondition() {
        // Builds list parameters from dynamic searchConditions resolved against the parent form,
        // then from fixed finalParams; fixed values overwrite dynamic ones with the same key.
        val fieldModel = this.fieldModel ?: return

        val detailPopCondition = fieldModel.detailPopCondition ?: return


        val moduleId = detailPopCondition.parseString("moduleId")

        var viewId = detailPopCondition.parseString("layoutDetail.listViewId")
        if (viewId.isEmpty()) {
            viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MList"
        }
        // A null parent form is replaced by an empty object, so dynamic parameters and rules are
        // resolved against no values.
        val superForm = this.superFormValues ?: JSONObject()
        val moduleParameters = mutableMapOf<String, Any?>()
        val searchConditions = detailPopCondition.parseString("searchConditions")
        var searchParameters = ParametersHelper.parseDynamicParameters(searchConditions, superForm)
        if(searchParameters != null) {
            moduleParameters.putAll(searchParameters)
        }
        val fixedParameters = detailPopCondition.parseString("finalParams")
        searchParameters = ParametersHelper.parseFixedParameters(fixedParameters)
        if(searchParameters != null) {
            moduleParameters.putAll(searchParameters)
        }
        // init search condition
        val searchRule = detailPopCondition.parseString("rule")
        // The search rule is resolved against the parent form into list conditions passed to
        // ListActivity2.
        val searchConditionValues = ParametersHelper.parseSearchConditions(searchRule, superForm)


        // The product module with hasProductCollect offers two lists in a sheet; the second adds
        // isCollect = true to the parameters before opening.
        if (moduleId == "product" && detailPopCondition.parseBoolean("hasProductCollect")) {
            val sheetDialog = SheetDialog(this)
            sheetDialog.addAction(LanguagesHelper.sheetProductList) {
                addDetailOfPopConditionAndEnterList(moduleId, viewId, moduleParameters, searchConditionValues)
            }
            sheetDialog.addAction(LanguagesHelper.sheetProductCollectList) {
                moduleParameters["isCollect"] = true
                addDetailOfPopConditionAndEnterList(moduleId, viewId, moduleParameters, searchConditionValues)
            }
            sheetDialog.show()
        }
        else {
            addDetailOfPopConditionAndEnterList(moduleId, viewId, moduleParameters, searchConditionValues)
        }
    }
    /**
     * Opens ListActivity2 with SELECT_TYPE 1. Empty parameters and null conditions are left out of
     * the intent, and the picked record returns under REQUEST_CODE_SELECT_DETAIL.
     */
    private fun addDetailOfPopConditionAndEnterList(moduleId: String, viewId: String, searchParameters: Map<String, Any?>, searchCoditions: List<Any>?) {
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)
        if (searchParameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject()!!.toString())
        }
        if (searchCoditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchCoditions.toJSONArray().toString())
        }

        startActivityForResult(intent, REQUEST_CODE_SELECT_DETAIL)
    }



    /// parse values of pop condition
    private fun parseValuesOfPopCondition(record: JSONObject) {
        // Maps the picked record into a detail row using selectValues; a null mapping uses the raw
        // record. Defaults are then added from the field model.
        val fieldModel = this.fieldModel ?: return
        val detailPopCondition = fieldModel.detailPopCondition ?: return
        val selectValues = detailPopCondition.parseString("selectValues")
        var recordTemp = FieldHelper.parsePopDetailInitValues(selectValues, record)
        if (recordTemp == null) {
            recordTemp = record
        }
        recordTemp = FieldHelper.popDetailOfAddDefaultValue(recordTemp, fieldModel)
        val salesOrgPrice = fieldModel.salesOrgPrice
        // When a sales-org price config and a parent form both exist, the row is priced first and
        // the first row of the callback list is stored; otherwise it is stored at once.
        if (!salesOrgPrice.isNullOrEmpty() && this.superFormValues != null) {
            FieldHelper.getDetailSalesOrgPrice(salesOrgPrice.toJSONObject()!!, listOf(recordTemp), this.superFormValues!!) {
                val recordTemp = it.first()
                setDetailItem(recordTemp)
            }
        }
        else {
            setDetailItem(recordTemp)
        }
    }



    /// detail formule calculate event
    private fun detailsFormuleCalculate(detailList: MutableList<JSONObject>) {
        // Runs every formula on every row. Each completion counts down, and the list goes to the
        // fragment when the count reaches zero; e.g. 2 formulas and 3 rows need 6 completions. An
        // empty row list makes no calls, so nothing is pushed.
        val fieldModel = this.fieldModel ?: return
        val module = ModuleHelper.getModule(fieldModel.moduleId) ?: return

        // A null module from ModuleHelper.getModule ends the method above without updating the
        // list.
        var waitFormulaNumber = fieldModel.formulaList.size * detailList.size
        for (formula in fieldModel.formulaList) {
            for (detail in detailList) {
                FormulaHelper.formulaOfCalculateValue(formula,
                    detail,
                    module,
                    this.superFormValues,
                    detailList,
                    fieldModel.name,
                    { key: String, value: Any? ->
                        // write the calculated value back into the detail row
                        detail.put(key, value)
                        Unit
                    },{
                    // Completions may come in any order; only the last one triggers the update,
                    // after all row values are written.
                    waitFormulaNumber--
                    if (waitFormulaNumber == 0) {
                        this.detailFragment?.updateDetailList(detailList)
                    }
                })

            }

        }

    }

    //返回参数解析
    override fun onReceiveLocation(location: BDLocation?) {
        if (location != null) {
            var locationAdress = location.addrStr
            locationStr = locationAdress ?: locationStr
        }
    }


    /**
     * UPDATE_MAIN_FORM_VALUES replaces the parent form; UPDATE_FIELD_VALUE writes
     * fieldName/fieldValue into it. A field update that arrives while superFormValues is null is
     * dropped, and other message types are ignored.
     */
    private var eventHandler: (EventBusMessage) -> Unit = {item: EventBusMessage->
        when(item.type) {
            EventBusMessageType.UPDATE_MAIN_FORM_VALUES -> {
                superFormValues = item.content
                Unit
            }
            EventBusMessageType.UPDATE_FIELD_VALUE -> {
                superFormValues?.put(item.content.parseString("fieldName"), item.content.opt("fieldValue"))
                Unit
            }
            else -> {
            }
        }
        Unit
    }
}
