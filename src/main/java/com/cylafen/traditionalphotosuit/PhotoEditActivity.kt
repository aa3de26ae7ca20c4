/*
 * Lets the user edit a captured photo by painting white strokes onto a transparent overlay bitmap,
 * clearing those strokes again, and placing stickers, then saves or shares the layered result as a
 * JPEG. The photo bytes come from a static field on the capture screen and are decoded once in
 * onCreate. Touches on the photo feed onPhotoTouch, which draws the current path into the overlay
 * through srcCanvas. Tool state lives in selectedTool, and selectTool swaps the visible controls.
 * Saving stacks three layers in order: the photo, the overlay, and a snapshot of the sticker
 * container.
 */
package com.cylafen.traditionalphotosuit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cylafen.traditionalphotosuit.adapters.StickerAdapter
import com.cylafen.traditionalphotosuit.ads.FbAdsManager
import com.cylafen.traditionalphotosuit.ads.GoogleAdManager
import com.cylafen.traditionalphotosuit.models.Sticker
import com.cylafen.views.StickerView

import java.io.File
import java.io.FileOutputStream

class PhotoEditActivity : AppCompatActivity() {

    companion object {
        /**
         * Minimum movement in pixels on either axis before a move event extends the stroke;
         * smaller jitter is ignored.
         */
        const val TOUCH_TOLERANCE = 4f
        /**
         * Tool ids are compared in selectTool and onPhotoTouch; ERASER and REPAIR share the brush
         * UI and the touch drawing path.
         */
        const val TOOL_ERASER = 0
        const val TOOL_REPAIR = 1
        const val TOOL_STICKER = 2
    }

    /**
     * Stroke width in pixels, derived from the size seek bar as 10 * progress + 20. The default of
     * 40 matches progress 2.
     */
    private var brushSize = 40f
    private var pointerSize = 20f
    private var selectedTool : Int = TOOL_ERASER

    private lateinit var fbAdsManager: FbAdsManager
    private lateinit var googleAdManager: GoogleAdManager

    /**
     * Transparent layer the same size as the photo; eraser strokes are painted into it and it is
     * shown above the photo.
     */
    private lateinit var overlayBitmap: Bitmap
    private var eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var repairPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var drawPath = Path()
    private val drawPathArray = ArrayList<Path>()
    private lateinit var srcCanvas: Canvas
    /**
     * Vertical offset in pixels from the offset seek bar (progress * 50). Strokes land this far
     * above the finger, so the finger does not hide the area being painted.
     */
    private var brushTopThreshold: Int = 0
    private var fileName : String? = null
    private var completeFileName : String? = null
    /**
     * Last point added to drawPath, already shifted up by brushTopThreshold, so it is in stroke
     * coordinates rather than raw touch coordinates.
     */
    private var mX: Float = 0.0f
    private var mY: Float = 0.0f

    private val stickerAdapter = StickerAdapter(Sticker.stickerList)

    /**
     * The sticker currently in edit mode. At most one is kept in edit at a time, and it is taken
     * out of edit before saving or switching tools.
     */
    var currentStickerView: StickerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)
        fbAdsManager = FbAdsManager(this)
        fbAdsManager.loadInterstitial()
        googleAdManager = GoogleAdManager(this)
        googleAdManager.loadInterstital()
        // Must run after setContentView, because it looks up views, and before any touch can reach
        // onPhotoTouch, which needs srcCanvas.
        getBitmapFromStaticContext()
        // Scrubbing paint
        eraserPaint.strokeWidth = 40f
        eraserPaint.color = Color.WHITE
        eraserPaint.style = Paint.Style.STROKE
        eraserPaint.isAntiAlias = true
        eraserPaint.strokeJoin = Paint.Join.ROUND
        eraserPaint.isDither = true
        eraserPaint.strokeCap = Paint.Cap.ROUND
        // Repairing paint
        repairPaint.strokeWidth = 40f
        repairPaint.color = Color.TRANSPARENT
        repairPaint.style = Paint.Style.STROKE
        repairPaint.isAntiAlias = true
        repairPaint.strokeJoin = Paint.Join.ROUND
        repairPaint.strokeCap = Paint.Cap.ROUND
        // The colour is fully transparent, and DST_IN keeps the destination scaled by the source
        // alpha. Under a stroke the overlay therefore becomes transparent, removing white paint
        // and showing the photo again.
        repairPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        repairPaint.isDither = true
        setupUI()
        selectTool(selectedTool)
    }

    private fun setupUI() {
        findViewById<ImageView>(R.id.ivEraser2).layoutParams.width = brushSize.toInt()
        findViewById<ImageView>(R.id.ivEraser2).layoutParams.height = brushSize.toInt()

        findViewById<ImageView>(R.id.ivEraserPointer2).layoutParams.width = pointerSize.toInt()
        findViewById<ImageView>(R.id.ivEraserPointer2).layoutParams.height = pointerSize.toInt()

        findViewById<SeekBar>(R.id.sbOffset).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: progress 3 gives a 150 px offset. The brush indicator is moved that far
                // above the pointer so the user sees where the stroke will land.
                brushTopThreshold = progress * 50
                findViewById<TextView>(R.id.tvOffsetValue).text = progress.toString()
                findViewById<ImageView>(R.id.ivEraser2).animate()
                    .y(findViewById<ImageView>(R.id.ivEraserPointer2).y
                        - findViewById<ImageView>(R.id.ivEraserPointer2).height/2
                        - brushTopThreshold
                    )
                    .setDuration(50)
                    .start()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Set before the listener is attached, so this initial value does not fire
        // onProgressChanged; the defaults of 40 already match progress 2.
        findViewById<SeekBar>(R.id.sbEraserBrushSize).progress = 2
        findViewById<SeekBar>(R.id.sbEraserBrushSize).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: progress 2 gives 40 px and progress 5 gives 70 px. The indicator and
                // both paints are resized together so the preview matches the real stroke.
                brushSize = (10 * progress + 20).toFloat()
                findViewById<ImageView>(R.id.ivEraser2).layoutParams.width = brushSize.toInt()
                findViewById<ImageView>(R.id.ivEraser2).layoutParams.height = brushSize.toInt()
                findViewById<TextView>(R.id.tvEraserBrushSize).text = getString(R.string.brushSizePercent).format(progress)
                eraserPaint.strokeWidth = brushSize
                repairPaint.strokeWidth = brushSize
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        findViewById<Button>(R.id.btnEraser).setOnClickListener {
            selectTool(TOOL_ERASER)
        }

        findViewById<Button>(R.id.btnRepair).setOnClickListener {
            selectTool(TOOL_REPAIR)
        }

        findViewById<Button>(R.id.btnSticker).setOnClickListener {
            selectTool(TOOL_STICKER)
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            saveImage(it)
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            finish()
        }

        findViewById<RecyclerView>(R.id.rvStickers).adapter = stickerAdapter
        findViewById<RecyclerView>(R.id.rvStickers).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvStickers).visibility = View.GONE

        stickerAdapter.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The adapter is expected to put the Sticker model in the clicked view's tag; each
                // click adds a new StickerView to the container.
                val sticker: Sticker = v?.tag as Sticker
                val stickerView = StickerView(this@PhotoEditActivity)
                stickerView.setImageResource(sticker.icon)
                stickerView.setOperationListener(object : StickerView.OperationListener {
                    override fun onDeleteClick() {
                        findViewById<FrameLayout>(R.id.stickerContainer).removeView(stickerView)
                    }

                    override fun onEdit(stickerView: StickerView?) {
                        // Leaves edit mode on the previously edited sticker first, so that only
                        // the touched one shows edit handles.
                        currentStickerView?.setInEdit(false)
                        currentStickerView = stickerView
                        stickerView?.setInEdit(true)
                    }

                    override fun onTop(stickerView: StickerView?) {
                        stickerView?.bringToFront()
                    }

                })
                findViewById<FrameLayout>(R.id.stickerContainer).addView(stickerView)
            }

        })

        findViewById<Button>(R.id.btnShare).setOnClickListener {
            // Passes the save button because saveImage reads the photo and overlay bitmaps from
            // that view's tag. Passing false keeps this screen open, and the call sets
            // completeFileName, which the next line needs.
            saveImage(findViewById<Button>(R.id.btnSave), false)
            // The authority is the package name plus ".provider", so it has to match a
            // FileProvider declared with that authority in the manifest.
            val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", File(completeFileName!!))
            val sharingIntent = Intent(Intent.ACTION_SEND)
            val appUrl = "https://play.google.com/store/apps/details?id=" + packageName
            sharingIntent.putExtra(Intent.EXTRA_TEXT, appUrl)
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
            sharingIntent.type = "*/*"
            startActivity(sharingIntent)
        }
    }

    /**
     * Order matters. The first when hides the UI of the tool still recorded in selectedTool, the
     * second shows the UI of the new tool, and only then is selectedTool updated. When called from
     * onCreate, both whens act on ERASER, so its controls end up visible.
     */
    private fun selectTool (tool: Int) {
        findViewById<Button>(R.id.btnEraser).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.btnRepair).setBackgroundColor(Color.TRANSPARENT)
        findViewById<Button>(R.id.btnSticker).setBackgroundColor(Color.TRANSPARENT)
        currentStickerView?.setInEdit(false)
        when(selectedTool) {
            TOOL_ERASER, TOOL_REPAIR -> {
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.GONE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.GONE
            }
            TOOL_STICKER -> {
                findViewById<RecyclerView>(R.id.rvStickers).visibility = View.GONE
            }
        }
        when(tool) {
            TOOL_ERASER -> {
                findViewById<Button>(R.id.btnEraser).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.VISIBLE
            }
            TOOL_REPAIR -> {
                findViewById<Button>(R.id.btnRepair).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                findViewById<ImageView>(R.id.ivEraserPointer2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivEraser2).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clToolContainer1).visibility = View.VISIBLE
            }
            TOOL_STICKER -> {
                findViewById<RecyclerView>(R.id.rvStickers).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSticker).setBackgroundColor(resources.getColor(R.color.colorToolSelected))
                currentStickerView?.setInEdit(true)
            }
        }
        selectedTool = tool
    }

    private fun getBitmapFromStaticContext() {
        // Throws if the capture screen left no image bytes, so this screen cannot open without
        // them.
        val img = PhotoCaptureActivity.mEditImageBytes ?: throw NullPointerException("No data available statically.")
        val bitmap = BitmapFactory.decodeByteArray(img, 0, img.size)
        overlayBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        srcCanvas = Canvas(overlayBitmap)
        findViewById<ImageView>(R.id.ivPhotoEdit).setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.ivOverlay).setImageBitmap(overlayBitmap)
        // The save button's tag carries the photo at index 0 and the overlay at index 1; saveImage
        // relies on that order.
        findViewById<Button>(R.id.btnSave).tag = arrayOf(bitmap, overlayBitmap)
        findViewById<ImageView>(R.id.ivPhotoEdit).setOnTouchListener { _, event ->
            onPhotoTouch(event)
        }
    }

    /**
     * Returns true only while the eraser or repair tool is active, so the photo view consumes the
     * gesture and keeps receiving move and up events. With the sticker tool it returns false and
     * draws nothing.
     */
    private fun onPhotoTouch(event: MotionEvent?): Boolean {
        if (selectedTool == TOOL_REPAIR || selectedTool == TOOL_ERASER) {
            if (event == null) return false
            val x = event.x
            val y = event.y
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    drawPath.reset()
                    mX = x
                    mY = y - brushTopThreshold
                    drawPath.moveTo(x, y - brushTopThreshold)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Distance is measured against the shifted last point, so the offset is
                    // subtracted from y here as well.
                    val dx = Math.abs(x - mX)
                    val dy = Math.abs(y - brushTopThreshold - mY)
                    // Places the pointer 80 px below the finger and the brush indicator a further
                    // brushTopThreshold above that. Duration 0 makes both follow the finger at
                    // once.
                    findViewById<ImageView>(R.id.ivEraser2).animate()
                        .x(x - findViewById<ImageView>(R.id.ivEraser2).width / 2f)
                        .y(y - findViewById<ImageView>(R.id.ivEraser2).height / 2f + 80 - brushTopThreshold)
                        .setDuration(0)
                        .start()
                    findViewById<ImageView>(R.id.ivEraserPointer2).animate()
                        .x(x - findViewById<ImageView>(R.id.ivEraserPointer2).width / 2f)
                        .y(y - findViewById<ImageView>(R.id.ivEraserPointer2).height / 2f + 80)
                        .setDuration(0)
                        .start()
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Curves toward the midpoint, using the previous point as control. Example
                        // with offset 0: from (100,200) to a touch at (110,200), dx is 10, which
                        // passes the 4 px tolerance, so the curve ends at (105,200) and (110,200)
                        // becomes the new last point.
                        drawPath.quadTo(mX, mY, (x + mX) / 2, (y - brushTopThreshold + mY) / 2)
                        mX = x
                        mY = y - brushTopThreshold
                    }
                    // Draws the whole current stroke path on each move event, not only the new
                    // segment.
                    srcCanvas.drawPath(drawPath, if (selectedTool == TOOL_ERASER) eraserPaint else repairPaint)
                    findViewById<ImageView>(R.id.ivOverlay).invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Closes the stroke at the last accepted point. The finished path is stored
                    // and a fresh Path starts the next stroke.
                    drawPath.lineTo(mX, mY)
                    drawPathArray.add(drawPath)
                    drawPath = Path()
                }
            }
            return true
        }
        return false
    }

    private fun saveImage(view: View, finishActivity: Boolean = true) {
        currentStickerView?.setInEdit(false)
        val bitmapArr = (view.tag as Array<Bitmap>)
        // Get storage directory for pictures
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The name is created once per screen, so later saves from the same screen, whether from
        // save or share, write to the same file.
        if (fileName == null) {
            fileName = Utils.createFilePath()
        }
        if (!picturesDir.exists()) {
            picturesDir.mkdirs()
        }
        val savePath = File(picturesDir, fileName)
        completeFileName = savePath.absolutePath
        // Output size follows the photo. The photo, then the overlay, then the sticker snapshot
        // are drawn at the origin, so later layers cover earlier ones.
        val resultBitmap = Bitmap.createBitmap(bitmapArr[0].width, bitmapArr[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        // Takes the sticker container's drawing cache as a bitmap so the stickers can be merged
        // into the output.
        findViewById<FrameLayout>(R.id.stickerContainer).isDrawingCacheEnabled = true
        findViewById<FrameLayout>(R.id.stickerContainer).buildDrawingCache()
        val stickerBitmap = findViewById<FrameLayout>(R.id.stickerContainer).drawingCache
        canvas.drawBitmap(bitmapArr[0], 0f, 0f, null)
        canvas.drawBitmap(bitmapArr[1], 0f, 0f, null)
        canvas.drawBitmap(stickerBitmap, 0f, 0f, null)
        // JPEG at quality 90 has no alpha channel; use closes the stream even if compress throws.
        FileOutputStream(savePath).use { fos -> resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos) }
        // Asks the media scanner to index the new file so gallery apps can find it; the completion
        // callback does nothing.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(savePath.toString()),
            null
        ) { _, _ ->
        }
        fbAdsManager.showInterstitial()
        googleAdManager.showInterstitial()
        Toast.makeText(this, "Photo saved successfully.", Toast.LENGTH_SHORT).show()
        // Reports success to the caller; the screen closes only when finishActivity is true, which
        // is the default used by the save button.
        setResult(Activity.RESULT_OK)
        if (finishActivity) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad manager's resources when the screen is destroyed.
        fbAdsManager.destroy()
    }
}
