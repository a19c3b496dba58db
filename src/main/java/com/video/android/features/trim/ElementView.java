/*
 * An image view that, while it has focus, draws a white rounded outline 4 px wide just inside its
 * visible area and logs the rectangle on each draw.
 */
package com.video.android.features.trim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

public class ElementView extends AppCompatImageView {

    private Paint paint = new Paint();

    public ElementView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ElementView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @SuppressLint({"DrawAllocation", "NewApi"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(hasFocus()){
            // 创建画笔
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);// 画笔颜色
            paint.setStyle(Paint.Style.STROKE);// 画笔风格
            paint.setStrokeWidth(4);// 画笔粗细

            Rect rect = new Rect();
            // 将控件的可见区域赋给矩形
            this.getGlobalVisibleRect(rect);

            // The 2 px inset is half the stroke width. A stroke is centred on its path, so this
            // keeps the outline from being cut off at the view's edges.
            int left =  2;// 左侧
            // The size comes from the global visible rectangle. A view that is partly clipped is
            // therefore outlined at its visible size. For example, a visible span from 100 to 300
            // gives right = 198.
            int right = rect.right - rect.left - left; // 右侧
            int top = 2;// 顶部
            int bottom = rect.bottom - rect.top - top; // 底部

            RectF rectf = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rectf, 3, 3, paint);
            Log.e("=====onDraw=====","left: "+left+",top: "+top+",right: "+right+",bottom: "+bottom);
        }
    }
}
