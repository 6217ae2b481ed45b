/*
 * Draws a vertical funnel chart as a custom view. setData stores the layer values, colours and
 * beans, init builds one fill paint per layer, and calculate precomputes each layer's height and
 * side inset. onDraw then calls draw2 for each layer in index order. draw2 passes mLastX, mLastY
 * and mLastWidth along so each layer's top edge starts where the one above ended, and records
 * every layer path in list. onTouchEvent hit-tests a tap against those paths and reports the layer
 * index to the registered FunnelViewClick.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.talvidor.crmv.bean.FunnelBean;
import com.talvidor.crmv.helper.DeviceHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FunnelTwoView extends View {
    //上一块的起点和宽度
    private float mLastX;
    /**
     * These three fields hold the top-left corner and top width of the next layer. draw2 rewrites
     * them after each layer and layer 0 resets them, so layers must be drawn in index order within
     * one pass.
     */
    private float mLastY;
    private float mLastWidth;

    //线条和文字画笔
    private Paint mPaintLine;
    private Paint mPaintText;
    private Paint mPaintText2;

    //各层数值
    private List<Integer> mMoneys = new ArrayList<>();

    /**
     * Colour strings for Color.parseColor. Layer i uses the colour at i % size, so with fewer
     * colours than layers the colours repeat.
     */
    private ArrayList<String> colors = new ArrayList<>();


    //画布路径
    private Path mPath;

    private Context context;


    //最大宽度
    private float maxWidth;
    //最大高度
    private int maxHight;


    //画笔集合
    private ArrayList<Paint> mPaints = new ArrayList<>();
    //显示区域
    private ArrayList<Path> list = new ArrayList<>();




    //矩形高度
    private ArrayList<Float> mPathHeights = new ArrayList<>();
    /**
     * Horizontal inset, in pixels, of each layer's bottom corners from its top corners. It is zero
     * for the last layer and for a layer whose next value is zero.
     */
    private ArrayList<Float> mPathAngleWidths = new ArrayList<>();






    /**
     * Scale factor multiplied into both the unit width and the unit height in calculate.
     */
    private float phaseX = 1f;

    private FunnelViewClick funnelViewClickListener;
    //用来记录点击在哪一个模块上
    Region re = new Region();
    /**
     * Tap detection state: press time, last pointer position, and the distance travelled along
     * each axis since the press.
     */
    private long currentMS;
    private float DownY;
    private float DownX;

    private float moveX;

    private float moveY;

    /**
     * Read by layer index in draw2, so it needs at least as many entries as mMoneys.
     */
    private ArrayList<FunnelBean> bean;


    public FunnelTwoView(Context context) {
        this(context, null);
    }

    public FunnelTwoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FunnelTwoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // init runs here with the empty default lists, so only the text and line paints exist
        // until setData.
        init();
        //获取宽高
        maxWidth = (DeviceHelper.INSTANCE.getWidthPixels(context) - DeviceHelper.INSTANCE.getPixel(context,20f));
        // maxWidth and maxHight are fixed here from DeviceHelper, so the drawing does not follow
        // the size chosen in onMeasure.
        maxHight = DeviceHelper.INSTANCE.getPixel(context,250f);
    }

    /**
     * 设置数据
     */
    public void setData(List<Integer> mMoneys, ArrayList<String> colors, ArrayList<FunnelBean> bean) {
        this.mMoneys = mMoneys;
        this.colors = colors;
        this.bean = bean;

        // init must run before calculate and invalidate so that mPaints holds one paint per value
        // before onDraw indexes it.
        init();

        calculate();
        invalidate();
    }

    /**
     * 计算单位宽度
     */
    private void calculate() {
        mPathHeights.clear();
        mPathAngleWidths.clear();
        //单位宽度
        float unitWidth = maxWidth / 100 * phaseX;
        // Values act as percentages of maxWidth. unitWidth is one percent of it, so a value of 100
        // spans the full width. An empty list skips the loop, so the height division never divides
        // by zero.
        for (int i = 0; i < mMoneys.size(); i++) {
            //单位高度
            float unitHeight = maxHight / mMoneys.size() * phaseX;
            mPathHeights.add(i, unitHeight);
            //下等于为0情况
            float finalAngleWidth = 0;
            if (i < mMoneys.size() - 1 ) {
                if (mMoneys.get(i + 1) == 0) {
                    finalAngleWidth = 0;
                } else {
                    // Each side moves in by half the drop to the next value, using integer
                    // arithmetic. For example, 100 to 75 gives 12 units, not 12.5; with maxWidth
                    // 1000 that is 120 pixels per side.
                    finalAngleWidth = ((mMoneys.get(i) - mMoneys.get(i + 1)) / 2) * unitWidth;
                }
            }
            mPathAngleWidths.add(i, finalAngleWidth);
        }

    }


    /**
     * Callback that receives the index of the tapped layer.
     */
    public interface FunnelViewClick {
        void onViewClicked(int position);
    }

    private void init() {

        // Rebuilding keeps exactly one paint per current value. If values are present but colors
        // is empty, the modulo below throws.
        mPaints.clear();
        list.clear();

        for (int i = 0; i < mMoneys.size(); i++) {
            Paint paint = new Paint();
            int j = i % colors.size();

            paint.setColor(Color.parseColor(colors.get(j)));
            paint.setStyle(Paint.Style.FILL);
            paint.setDither(true);
            paint.setAntiAlias(true);
            mPaints.add(paint);
        }


        mPaintLine = new Paint();
        mPaintText = new Paint();
        mPaintText2 = new Paint();

        mPaintLine.setColor(Color.parseColor("#A8ADB2"));
        mPaintLine.setStyle(Paint.Style.FILL);
        mPaintLine.setStrokeWidth(2);


        mPaintText.setColor(Color.parseColor("#FFFFFF"));
        mPaintText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, this.getResources().getDisplayMetrics()));
        mPaintText.setAntiAlias(true);
        mPaintText.setTextAlign(Paint.Align.LEFT);

        // mPaintText2 is the paint draw2 uses for the layer labels.
        mPaintText2.setColor(Color.parseColor("#000000"));
        mPaintText2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, this.getResources().getDisplayMetrics()));
        mPaintText2.setAntiAlias(true);
        mPaintText2.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * 绘制各层
     *
     * @param canvas canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paths are rebuilt on every draw, so list holds only the latest shapes, one per layer in
        // index order.
        list.clear();
        for (int i = 0; i < mMoneys.size(); i++) {
            // The guard only checks that the lists are non-empty. setData fills them with one
            // entry per value, which keeps i in range.
            if (mPaints.size() > 0 && mPathAngleWidths.size() > 0 && mPathHeights.size() > 0 ) {
                draw2(canvas, mPaints.get(i), mPathAngleWidths.get(i), mPathHeights.get(i),i);
            }
        }
    }


    private void draw2(Canvas canvas, Paint paint, Float mPathAngleWidth, Float mPathHeight, int num) {
        // The bean's value decides whether a shape is drawn. A zero value leaves an empty path
        // that still takes its slot in list, so click indexes stay aligned with layers.
        FunnelBean funnelBean = bean.get(num);
        int val = funnelBean.getValue();
        String money = "";

        if ( mMoneys.size() > num) {
            money = mMoneys.get(num)+"";
        }
        // The first layer always spans the full maxWidth from the origin, whatever its value.
        if (num == 0) {
            mLastX = 0;
            mLastY = 0;
            mLastWidth =  maxWidth ;
        }
        mPath = new Path();
        // The carried-over position is kept unless the previous value was zero. In that case the
        // layer restarts centred at its own percentage: value 40 with maxWidth 1000 gives width
        // 400 starting at x 300.
        if (mLastX > 0) {

            if (num > 0) {
                if (mMoneys.get(num - 1) == 0) {
                    Integer width = mMoneys.get(num) ;
                    int s = width/100;
                    float v = (float)(width/100.00);

                    mLastWidth =  maxWidth * v;
                    mLastX = (maxWidth -  mLastWidth) / 2;
                }

            }
            mPath.moveTo(mLastX, mLastY);
        } else {
            // mLastX stays 0 after a layer with no inset, so a later layer reaching here is
            // re-centred from its own value. Layer 0 needs no moveTo because a new Path starts at
            // the origin, where mLastX and mLastY were just reset.
            if (num != 0) {
                Integer width = mMoneys.get(num);
                int s = width/100;
                float v = (float)(width/100.00);

                mLastWidth =  maxWidth * v;
                mLastX = (maxWidth -  mLastWidth) / 2;
                mPath.moveTo(mLastX, mLastY);
            }
        }

        if (num < mMoneys.size() - 1 ) {
            if (val != 0) {
                // A zero next value turns this layer into a triangle pointing down to the centre
                // of its bottom edge. Otherwise a trapezoid narrows by mPathAngleWidth on each
                // side.
                if (mMoneys.get(num + 1) == 0) {
                    mPath.lineTo(mLastX + mLastWidth, mLastY);
                    mPath.lineTo(mLastX + mLastWidth / 2, mLastY + mPathHeight);
                    mPath.lineTo(mLastX, mLastY);
                } else {
                    mPath.lineTo(mLastX + mLastWidth, mLastY);
                    mPath.lineTo(mLastX + mLastWidth - mPathAngleWidth, mLastY + mPathHeight);                              //右侧边
                    mPath.lineTo(mLastX + mPathAngleWidth, mLastY + mPathHeight);                                           //底边
                    mPath.close();
                }

            }
        } else {
            // The last layer always ends in a downward triangle.
            if (val != 0) {
                mPath.lineTo(mLastX + mLastWidth, mLastY);
                mPath.lineTo(mLastX + mLastWidth / 2, mLastY + mPathHeight);
                mPath.lineTo(mLastX, mLastY);
            }
        }

        Log.e("部分值", "mPathAngleWidth::" + mPathAngleWidth + "::mLastX::" + mLastX + "::mLastWidth::" + mLastWidth);
        //绘制当前层
        canvas.drawPath(mPath, paint);

        Paint.FontMetrics fontMetrics = mPaintText2.getFontMetrics();
        //计算每行文字的高度 用于绘制的时候上下居中
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        //计算文字的x坐标
        float textX = maxWidth / 2;

        // Groups thousands, so 1234567 becomes 1,234,567.
        DecimalFormat df = new DecimalFormat(",###");
        String money2 = df.format(funnelBean.getRealValue());

        // The baseline is the layer's vertical middle plus one text height. It multiplies the
        // index by this layer's height, which works because calculate gives every layer the same
        // height.
        canvas.drawText(funnelBean.getName() + " " + "(" + money2 + ")", textX, ( num*mPathHeight + mPathHeight / 2 +  textHeight  ), mPaintText2);

        list.add(mPath);

        // The next layer's top equals this layer's bottom. For example, width 1000 with inset 200
        // becomes width 600 starting at x 200.
        mLastWidth =  mLastWidth - 2*mPathAngleWidth;
        mLastX += mPathAngleWidth;
        mLastY += mPathHeight;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DownX = event.getX();
                DownY = event.getY();
                // Accumulated movement restarts at zero on each press.
                moveX = 0;
                moveY = 0;
                currentMS = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance adds up step by step between events, so back-and-forth motion counts in
                // full rather than as net displacement.
                moveX += Math.abs(event.getX() - DownX);
                moveY += Math.abs(event.getY() - DownY);
                DownX = event.getX();
                DownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                //按下超过200ms且移动超过20像素时，不视为点击事件
                if (System.currentTimeMillis() - currentMS > 200 && (moveX > 20 || moveY > 20)) {
                    return false;
                }
                // Both conditions above must hold for a rejection, so a fast swipe under 200 ms
                // still reaches hit testing. Each path becomes a Region clipped to its
                // integer-truncated bounds, and the first layer containing the point wins.
                RectF rect = new RectF();
                for (int i = 0; i < list.size(); i++) {
                    Path temp = list.get(i);
                    temp.computeBounds(rect, true);
                    re.setPath(temp, new Region((int) rect.left, (int) rect.top,
                            (int) rect.right, (int) rect.bottom));
                    if (re.contains((int) event.getX(), (int) event.getY())) {
                        // 得到这次点击的位置
                        if (null != funnelViewClickListener) {
                            funnelViewClickListener.onViewClicked(i);
                        }
                        Log.e("点击事件", "点击事件");
                        return true;
                    }
                }

                break;
            default:
                break;
        }

        // Returning true for every action, including taps that miss all layers, keeps the whole
        // gesture with this view.
        return true;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With one exact dimension the view becomes a square of that size. With neither, the
        // default View measurement applies.
        if (widthMode == MeasureSpec.EXACTLY
                && heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(widthSize, heightSize);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(widthSize, widthSize);
        } else if (heightMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(heightSize, heightSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    /**
     * A null listener is allowed. Taps are still hit-tested but not reported.
     */
    public void setOnFunnelViewClickListener(FunnelViewClick funnelViewClickListener) {
        this.funnelViewClickListener = funnelViewClickListener;
    }


}
