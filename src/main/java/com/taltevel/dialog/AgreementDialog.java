/*
 * Builds and shows a modal agreement dialog entirely in code. A Builder collects a title, an HTML
 * message and two click listeners, and create() assembles a rounded white panel holding a bold
 * title, a scrollable message and an agree/disagree button row. create() shows the dialog itself
 * and then sizes its window from the screen metrics and orientation, so the caller gets back a
 * dialog that is already on screen. refresh() discards the dialog held by the Builder and runs
 * create() again with the current settings, while createRectangleDrawable supplies the rounded,
 * stroked backgrounds for the panel and both buttons.
 */
package com.taltevel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementDialog extends Dialog {

  public AgreementDialog(Context context) {
    super(context);
  }

  public AgreementDialog(Context context, int themeResId) {
    super(context, themeResId);
  }

  public static class Builder {

    private Context context;
    private String title;
    private String content;
    private DialogInterface.OnClickListener confirmClickListener;
    private DialogInterface.OnClickListener cancelClickListener;
    /**
     * Holds the dialog made by the last create() call; refresh() dismisses it, and both button
     * handlers pass it to the listeners.
     */
    AgreementDialog dialog;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setMessage(String content) {
      this.content = content;
      return this;
    }

    /**
     * Set the Dialog title
     */
    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * Set the positive button listener
     */
    public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
      this.confirmClickListener = listener;
      return this;
    }

    /**
     * Set the negative button listener
     */
    public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
      this.cancelClickListener = listener;
      return this;
    }

    /**
     * Dismisses the dialog from the last create(), if any, then builds and shows a new one from
     * the current fields; the new dialog is only kept in the dialog field, not returned.
     */
    public void refresh() {
      if (dialog != null) {
        dialog.dismiss();
      }
      this.create();
    }

    /**
     * Each call makes a new dialog and overwrites the dialog field; the suppressed warning covers
     * Html.fromHtml(String). The context must be an Activity, because the window sizing step casts
     * it to read display metrics.
     */
    @SuppressWarnings("deprecation")
    public AgreementDialog create() {
      //生成dialog
      dialog = new AgreementDialog(context);

      //生成一个线性布局
      LinearLayout ll = new LinearLayout(context);
      LinearLayout.LayoutParams linearLP;
      ll.setOrientation(LinearLayout.VERTICAL);
      // Padding, heights, margins and button sizes in this method are raw pixels, while the
      // setTextSize values are scaled pixels.
      ll.setPadding(30, 30, 30, 30);
      // setBackground below replaces this plain color with the rounded drawable: white fill, 8 px
      // stroke and 40 px corners.
      ll.setBackgroundColor(Color.WHITE);
      ll.setGravity(Gravity.CENTER_HORIZONTAL);  //水平居中

      GradientDrawable gd = createRectangleDrawable(Color.parseColor("#ffffff"), Color.parseColor("#F5F5F5"), 8, 40);
      ll.setBackground(gd);

      //创建一个标题
      linearLP = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      TextView mTitleTv = new TextView(context);
      mTitleTv.setText(title);
      mTitleTv.setTextSize(16);
      mTitleTv.setMaxLines(10);
      mTitleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));   //加粗
      mTitleTv.setTextColor(Color.BLUE);
      mTitleTv.setHeight(60);
      mTitleTv.setGravity(Gravity.CENTER);

      // Margins put 10 px above the title and 30 px between it and the scrolling message.
      linearLP.setMargins(0, 10, 0, 30);   //设置外边距
      mTitleTv.setLayoutParams(linearLP);
      ll.addView(mTitleTv);

      //创建一个滚动条布局
      linearLP = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT);
      // Weight 1 lets the scroll area take the height left over in the vertical layout, which
      // keeps the button row below it inside the fixed window height.
      linearLP.weight = 1;

      ScrollView scrollView = new ScrollView(context);
      // Keeping the scrollbar visible signals that the message can be longer than the visible
      // area.
      scrollView.setScrollbarFadingEnabled(false);   //始终显示滚动条
      scrollView.setLayoutParams(linearLP);

      //创建一个文本
      TextView mContentTv = new TextView(context);
      // The message is parsed as HTML, and LinkMovementMethod below makes any links in it respond
      // to taps.
      mContentTv.setText(Html.fromHtml(content));
      mContentTv.setLineSpacing(1, 1.2f);
      mContentTv.setTextSize(14);
      mContentTv.setTextColor(Color.BLACK);
      mContentTv.setMovementMethod(LinkMovementMethod.getInstance());

      scrollView.addView(mContentTv);
      ll.addView(scrollView);

      //创建一个按钮布局
      LinearLayout btnLayout = new LinearLayout(context);
      btnLayout.setOrientation(LinearLayout.HORIZONTAL);
      linearLP = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      btnLayout.setLayoutParams(linearLP);

      //创建一个确认按钮
      LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      Button mConfirmBtn = new Button(context);
      mConfirmBtn.setText("同意");
      mConfirmBtn.setTextColor(Color.WHITE);   //设置字体颜色
      mConfirmBtn.setTextSize(12);   //设置字体大小
      GradientDrawable drawablePositive = createRectangleDrawable(Color.parseColor("#0e97db"), Color.parseColor("#00BFFF"), 1, 80);
      mConfirmBtn.setBackground(drawablePositive);

      mConfirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The listener receives this dialog and BUTTON_POSITIVE; the button does not dismiss
          // anything itself, so the listener must dismiss the dialog if it should close.
          confirmClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
      });
      // One LayoutParams object is shared by both buttons, so any change to it affects both; equal
      // weights give each button the same share of any width left in the row.
      btnParams.width = 400;
      btnParams.height = 120;
      btnParams.weight = 1;
      btnParams.setMargins(10, 20, 10, 20);   //上下左右间距
      mConfirmBtn.setLayoutParams(btnParams);
      btnLayout.addView(mConfirmBtn);

      //创建一个取消按钮
      Button mCancelBtn = new Button(context);
      mCancelBtn.setText("不同意");
      mCancelBtn.setTextColor(Color.BLACK);
      mCancelBtn.setTextSize(12);
      GradientDrawable drawableNegative = createRectangleDrawable(Color.parseColor("#dfe0e5"), Color.parseColor("#B0C4DE"), 1, 80);
      mCancelBtn.setBackground(drawableNegative);
      mCancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // BUTTON_NEGATIVE lets the listener tell this button from the agree button.
          cancelClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
      });
      btnParams.width = 400;
      btnParams.height = 120;
      btnParams.weight = 1;
      btnParams.setMargins(10, 20, 10, 20);   //上下左右间距
      mCancelBtn.setLayoutParams(btnParams);
      btnLayout.addView(mCancelBtn);
      ll.addView(btnLayout);

      dialog.setContentView(ll);  //设置内容布局

      // Neither the back key nor a touch outside can close the dialog, so the two buttons'
      // listeners are the only way out shown here.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);

      // The dialog is shown before sizing, and the attributes below are then written to the window
      // that is already displayed.
      dialog.show();  //显示对话框

      //根据设备宽高设置窗口大小
      DisplayMetrics metric = new DisplayMetrics();
      ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metric);
      int metricWidth = metric.widthPixels;
      int metricHeight = metric.heightPixels;

      Window window = dialog.getWindow();
      WindowManager.LayoutParams lp = window.getAttributes();
      // Example: a 1080×1920 portrait screen gives a 720×960 window, and a 1920×1080 landscape
      // screen gives 960×980.
      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {  //竖屏
        lp.width = metricWidth * 2 / 3;
        lp.height = metricHeight / 2;
      } else {   //横屏
        lp.width = metricWidth / 2;
        lp.height = metricHeight - 100;
      }
      window.setAttributes(lp);    //设置对话框布局
      // A transparent window background lets the panel's rounded corners show instead of the
      // default window frame.
      window.setBackgroundDrawableResource(android.R.color.transparent);   //设置window背景

      return dialog;
    }


    /**
     * 动态创建圆角矩形drawable, View背景专用
     *
     * @param color        背景色
     * @param strokeColor  描边颜色
     * @param strokeWidth  边框粗细
     * @param cornerRadius 圆角弧度
     */
    public static GradientDrawable createRectangleDrawable(int color, int strokeColor, int strokeWidth, float cornerRadius) {
      // Stroke width and corner radius are in pixels; if any setter throws, a default
      // GradientDrawable with no fill, stroke or corners is returned instead.
      try {
        GradientDrawable gd = new GradientDrawable();
        // 设置形状
        gd.setShape(GradientDrawable.RECTANGLE);
        // 设置背景色
        gd.setColor(color);
        // 设置边框粗细与颜色
        gd.setStroke(strokeWidth, strokeColor);
        // 设置圆角弧度
        gd.setCornerRadius(cornerRadius);

        return gd;
      } catch (Exception e) {
        return new GradientDrawable();
      }
    }

  }
}
