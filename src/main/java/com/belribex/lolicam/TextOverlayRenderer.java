/*
 * Renders a list of styled text layers onto a Canvas, converting each layer's box, font size,
 * spacing and minimum size to canvas pixels by multiplying by scale. draw rebuilds the static
 * paints, then for each layer takes the box from its first two points. It sets up fill colour or
 * gradient, typeface, shadow, background and outline, then hands off to wrapText and drawLines.
 * Those helpers read the static paints and box fields that draw sets, so they only work inside a
 * draw call, and draw sets the paints to null when it finishes. wrapText may shrink the font on
 * all three text paints before drawLines draws each line one character at a time.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belribex.entity.HdTextInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextOverlayRenderer {
    private static final String TAG = TextOverlayRenderer.class.getSimpleName();
    /**
     * Paints shared by draw, wrapText and drawLines; draw assigns them and configures them per
     * layer before either helper runs.
     */
    private static TextPaint textPaint;
    private static TextPaint shadowPaint;
    private static Paint backgroundPaint;
    private static TextPaint strokePaint;
    /**
     * Current layer's box in canvas pixels, from its first and second point times scale; boxWidth
     * and boxHeight are the differences of these corners.
     */
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int boxWidth;
    private static int boxHeight;
    private static Paint borderPaint;

    /**
     * Draws each non-null layer in list order, so later layers paint over earlier ones; a null or
     * empty list draws nothing. Each layer needs at least two points, and a colour string
     * Color.parseColor rejects throws out of this method.
     */
    public static void draw(Context context,Canvas canvas,List<HdTextInfo> infos,float scale){

        //初始化画笔
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        shadowPaint = new TextPaint();
        shadowPaint.setColor(Color.WHITE);
        backgroundPaint = new Paint();

        strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        float density = context.getResources().getDisplayMetrics().density;
        int borderWidth = (int)(2 * density + 0.5f);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.GREEN);
        if (infos != null && infos.size() > 0) {
            for (HdTextInfo info : infos) {
                if (info == null) {
                    continue;
                }
                List<HdTextInfo.PointsBean> pointsBeanList = info.getPoints();
                HdTextInfo.PointsBean startBean = pointsBeanList.get(0);
                HdTextInfo.PointsBean endBean = pointsBeanList.get(1);
                // The first point is treated as the top-left and the second as the bottom-right
                // corner; e.g. points (10, 20) and (110, 70) at scale 2 give a 200 by 100 box at
                // (20, 40).
                startX = (int) (startBean.getX() * scale);
                startY = (int) (startBean.getY() * scale);
                endX = (int) (endBean.getX() * scale);
                endY = (int) (endBean.getY() * scale);
                boxWidth = endX - startX;
                boxHeight = endY - startY;
                //绘制文字
                //先设置所有画笔的文字大小
                float fontSize = scale * info.getFont_size();
                // Font size is scaled like the box so text keeps its proportion to it; wrapText
                // may lower it further.
                textPaint.setTextSize(fontSize);
                strokePaint.setTextSize(fontSize);
                shadowPaint.setTextSize(fontSize);
                // Gradients and the shadow are set per layer, so an earlier layer's are dropped.
                textPaint.setShader(null);
                backgroundPaint.setShader(null);
                shadowPaint.clearShadowLayer();

                //根据图层的属性，设置画笔
                {
                    //字体颜色
                    List<String> fontColors = info.getColor();
                    // One colour gives plain text; with two or more only the first two are used,
                    // blended by color_style, and any style other than 1, 2 or 3 falls back to the
                    // first colour. With no colours the paint keeps its current colour, white on
                    // the first layer.
                    if (fontColors != null && fontColors.size() > 0) {
                        if (fontColors.size() >= 2){
                            String color1 = fontColors.get(0);
                            String color2 = fontColors.get(1);
                            if (color1 != null && color2 != null) {
                                //渐变
                                int color_style = info.getColor_style();
                                // Style 2 blends left to right: both y values are equal, so the
                                // colour depends on x alone, from the box's left to right edge,
                                // and CLAMP holds the end colours beyond them.
                                if (color_style == 2) {
                                    //水平渐变
                                    LinearGradient mShaderH = new LinearGradient(startX + 0, boxHeight / 2,
                                            endX, boxHeight / 2,
                                            Color.parseColor(color1), Color.parseColor(color2), Shader.TileMode.CLAMP);
                                    textPaint.setShader(mShaderH);
                                }else if (color_style == 1){
                                    //垂直渐变
                                    LinearGradient mShaderV = new LinearGradient(boxWidth / 2,
                                            startY,
                                            boxWidth / 2,
                                            endY,
                                            Color.parseColor(color1),
                                            Color.parseColor(color2),
                                            Shader.TileMode.CLAMP);
                                    // Style 1 blends top to bottom: both x values are equal, so
                                    // the colour depends on y alone, from the box's top to bottom
                                    // edge.
                                    textPaint.setShader(mShaderV);
                                }else if (color_style == 3){
                                    //圆形渐变
                                    RadialGradient mShaderR = new RadialGradient(startX + boxWidth / 2,
                                            startY + boxHeight / 2,
                                            (boxWidth > boxHeight)?((float) (boxWidth / 2)):((float) (boxHeight / 2)),
                                            Color.parseColor(color1),
                                            Color.parseColor(color2),
                                            Shader.TileMode.CLAMP);
                                    // Style 3 blends outward from the box centre over half the
                                    // longer side, e.g. a radius of 100 for a 200 by 100 box.
                                    textPaint.setShader(mShaderR);
                                }else{
                                    textPaint.setColor(Color.parseColor(color1));
                                }
                            }
                        }else{
                            //单色
                            String color = fontColors.get(0);
                            if (color != null) {
                                textPaint.setColor(Color.parseColor(color));
                            }
                        }
                    }

                    // Typefaces are looked up under fonts/ in the app assets; if loading throws,
                    // the trace is printed and all three paints keep the typeface they had, which
                    // can be the previous layer's.
                    String font_name = info.getFont_name();
                    if (font_name != null) {
                        //获取字体文件
                        AssetManager assetManager = context.getAssets();
                        String fontPath = "fonts/" + font_name;
                        Typeface font = null;
                        try {
                            font = Typeface.createFromAsset(assetManager, fontPath);
                            if (font != null) {
                                textPaint.setTypeface(font);
                                strokePaint.setTypeface(font);
                                shadowPaint.setTypeface(font);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //阴影
                    int shadow_enabled = info.getShadow_enabled();
                    // The shadow comes from shadowPaint, drawn as its own pass beneath the fill,
                    // only when shadow_enabled is 1 and a colour is given; opacity 0.5 becomes
                    // alpha 127.
                    if (shadow_enabled == 1) {
                        String shadow_color = info.getShadow_color();
                        if (shadow_color != null) {
                            float shadow_opacity = info.getShadow_opacity();
                            int shadowAlpha = (int) (255 * shadow_opacity);
                            int color = Color.parseColor(shadow_color);
                            int shadowColor = Color.argb(shadowAlpha, Color.red(color),
                                    Color.green(color), Color.blue(color));

                            //阴影模糊半径
                            float radius = info.getShadow_radius() + (TextUtils.isEmpty(info.getStroke_color()) ? 0 : info.getStroke_size());
                            // The blur was widened by stroke_size when an outline colour is set,
                            // then is held within 0 to 25; e.g. radius 4 with stroke 3 gives 7,
                            // and 30 gives 25.
                            if (radius < 0) {
                                radius = 0;
                            }
                            if (radius > 25) {
                                radius = 25;
                            }
                            float dx = info.getShadow_dx();
                            float dy = info.getShadow_dy();
                            shadowPaint.setShadowLayer(radius, dx, dy, shadowColor);
                        }
                    }
                    //背景色
                    List<String> background_color = info.getBackground_color();
                    // The background follows the same colour rules and uses the text's
                    // color_style, filling the whole box before any text is drawn; with no
                    // background colours nothing is filled.
                    if (background_color != null && background_color.size() > 0) {//有背景色
                        if (background_color.size() >= 2) {
                            String color1 = background_color.get(0);
                            String color2 = background_color.get(1);
                            if (color1 != null && color2 != null) {
                                int color_style = info.getColor_style();

                                if (color_style == 2) {
                                    //水平渐变
                                    LinearGradient mShaderH = new LinearGradient(startX + 0, boxHeight / 2,
                                            endX, boxHeight / 2,
                                            Color.parseColor(color1), Color.parseColor(color2), Shader.TileMode.CLAMP);
                                    backgroundPaint.setShader(mShaderH);
                                } else if (color_style == 1) {
                                    //垂直渐变
                                    LinearGradient mShaderV = new LinearGradient(boxWidth / 2,
                                            startY,
                                            boxWidth / 2,
                                            endY,
                                            Color.parseColor(color1),
                                            Color.parseColor(color2),
                                            Shader.TileMode.CLAMP);
                                    backgroundPaint.setShader(mShaderV);
                                } else if (color_style == 3) {
                                    //圆形渐变
                                    RadialGradient mShaderR = new RadialGradient(startX + boxWidth / 2,
                                            startY + boxHeight / 2,
                                            (boxWidth > boxHeight)?((float) (boxWidth / 2)):((float) (boxHeight / 2)),
                                            Color.parseColor(color1),
                                            Color.parseColor(color2),
                                            Shader.TileMode.CLAMP);
                                    backgroundPaint.setShader(mShaderR);
                                } else {
                                    backgroundPaint.setColor(Color.parseColor(color1));
                                }
                            }
                        }else{
                            String color = background_color.get(0);
                            if (color != null) {
                                backgroundPaint.setColor(Color.parseColor(color));
                            }
                        }
                        //画背景
                        canvas.drawRect(startX, startY, endX, endY, backgroundPaint);
                    }
                    //描边
                    strokePaint.setColor(Color.TRANSPARENT);
                    // Stroke was reset to transparent just above, so an outline appears only when
                    // stroke_color is non-empty; its width is stroke_size as given.
                    String stroke_color = info.getStroke_color();
                    if (stroke_color != null && !TextUtils.isEmpty(stroke_color)) {
                        strokePaint.setColor(Color.parseColor(stroke_color));
                        float stroke_size = info.getStroke_size();
                        strokePaint.setStrokeWidth(stroke_size);
                    }
                    //自动换行 最大调整字体或缩小字体
                    String displayText = wrapText(info, scale);
                    // wrapText has to run first: it may lower the text size on the paints, and
                    // drawLines reads that size back from textPaint.
                    drawLines(info, displayText,canvas,scale);
                }
            }
        }
        // Until the next draw the paints are null, so the helpers cannot be used between calls.
        textPaint = null;
        shadowPaint = null;
        backgroundPaint = null;
        strokePaint = null;
    }
    /**
     * Wraps the text to fit the box width; if it is then too tall, shrinks the font
     * step by step down to the minimum size, and finally drops trailing lines.
     */
    private static String wrapText(HdTextInfo info,float scale){
        String text;
        float fontSize;
        float line_space;
        float lineHeight;
        // Each pass restarts from the layer's own text, so breaks computed at a larger font size
        // are discarded after the font shrinks.
        while (true) {
            text = info.getText();
            int textType = info.getText_type();
            // formatText runs on every pass, so dynamic text reads the current time again each
            // time.
            text = formatText(textType, text);
            String[] lines = text.split("\\n");
            fontSize = textPaint.getTextSize();
            float minFontSize = info.getMin_font_size() * scale;
            line_space = info.getLine_space() * scale; //行距，单位屏幕像素
            float space = info.getLabel_space() * scale; //间距，单位屏幕像素
            int index = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].replace("\n", "");
                //计算行尾长度
                float lineEndLength = (line.length() - 1 - countMatches(line, " ")) * space;
                //每换一行，空格个数增加1
                int countSpace = 0;
                // Letter spacing follows each character except the last and except spaces, as in
                // drawLines; e.g. "ab c" gets 2 gaps, so spacing 4 adds 8 px to the measured
                // width.
                float lineWidth = lineEndLength + textPaint.measureText(lines[i]);
                String subString = lines[i];
                // While the rest of the line is wider than the box, a break is inserted into text
                // and the remainder is measured again.
                while (lineWidth > boxWidth) {
                    String tempString = subString.replace("\n", "");
                    //找到截取位置

                    int subIndex = 0;
                    int strLen = tempString.length();
                    float subStrWidth = textPaint.measureText(subString) + (strLen - 1 - countMatches(tempString, " ")) * space;
                    // Drops characters from the end one at a time until the prefix fits; subIndex
                    // ends one past the number dropped, e.g. a 10-character line whose first 7
                    // characters fit leaves subIndex at 4.
                    while (strLen - subIndex > 0 && subStrWidth > boxWidth) {
                        String tmp = subString.substring(0, strLen - subIndex);
                        char lastChar = ' ';
                        char nextLastChar = ' ';
                        if (subIndex > 0) {
                            lastChar = subString.charAt(strLen - subIndex);
                        }
                        if (subIndex > 0 && subIndex <= strLen - 1) {
                            nextLastChar = subString.charAt(strLen - subIndex - 1);
                        }
                        subIndex++;

                        float tmpSpace = (tmp.length() - 1 - countMatches(tmp, " ")) * space;
                        subStrWidth = textPaint.measureText(tmp) + tmpSpace;
                    }
                    if (subIndex > 0) {
                        //找到subString对应的原text里的位置
                        int realIndex = lines[i].length() - subIndex + 1;
                        // For the first break on a line realIndex is the fitting prefix length, 10
                        // - 4 + 1 = 7 in that example; index is where the line starts in text, and
                        // countSpace skips breaks already inserted in it.
                        StringBuilder builder = new StringBuilder(text);
                        builder.insert(index + realIndex + countSpace, "\n");
                        text = builder.toString();
                        subString = lines[i].substring(realIndex, lines[i].length());
                        //计算剩余长度
                        lineWidth = (subString.length() - 1 - countMatches(subString, " ")) * space + textPaint.measureText(subString);
                        countSpace++;
                    }

                }
                // Moves index past this line, its newline and every break inserted in it, to where
                // the next line starts in text.
                index = lines[i].length() + index + 1 + countSpace; //+ 换行符个数
            }

            //计算最终文字位置，如果超出边界，调整字体大小
            int lineCount = text.split("\\n").length;
            // Block height is the line heights plus the gaps between them; e.g. 3 lines at 20 px
            // with 5 px gaps need 70 px.
            lineHeight = (lineCount - 1) * line_space + lineCount * fontSize;
            if (!(lineHeight > boxHeight)) {
                return text;
            }
            // Shrinks by 1 px per pass while a positive minimum allows it, e.g. from 40 down to at
            // most 30 when the minimum is 30; a minimum of 0 or less skips shrinking and goes
            // straight to dropping lines.
            if (!(minFontSize > 0 && fontSize > minFontSize)) {
                break;
            }
            //调整字体大小后重新换行
            float newFontSize = fontSize - 1f;
            textPaint.setTextSize(newFontSize);
            strokePaint.setTextSize(newFontSize);
            shadowPaint.setTextSize(newFontSize);
        }
        //去掉超出的文字
        //删除最后的"\n"
        while (lineHeight > boxHeight) {
            // Removes the last line on each pass until the block fits; once no newline is left,
            // the single remaining line is kept even if it is still too tall.
            int lastIndex = text.lastIndexOf("\n");
            if (lastIndex < 0 || lastIndex >= text.length()) {
                break;
            }
            text = text.substring(0, lastIndex);
            int lineCount = text.split("\\n").length;
            lineHeight = (lineCount - 1) * line_space + lineCount * fontSize;
        }
        return text;
    }
    /**
     * Counts non-overlapping matches of a regular expression; callers pass a single space, so it
     * counts spaces.
     */
    private static int countMatches(String input, String regexPattern) {
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(input);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
    /**
     * Draws each line inside the box at the size wrapText left on textPaint.
     */
    private static void drawLines(HdTextInfo info, String text, Canvas canvas,float scale){
        float textHeight = textPaint.getTextSize();
        float line_space = info.getLine_space() * scale; //行距，单位屏幕像素
        // Baselines start one font size below the box top, one line gap apart; at 20px with a 5px
        // gap they fall at +20, +45, +70.
        String[] lines = text.split("\\n");
        for (String line : lines){
            int lineLen = line.length();
            //计算起始位置
            float startPos = 0f;
            float letterSpacing = info.getLabel_space() * scale; //间距，单位屏幕像素
            float letterSpacingLen = (lineLen - 1) * letterSpacing;
            String alignment = info.getAlignment();
            // A null alignment is treated as left, and any value other than left, center or right
            // also leaves the line at the box's left edge.
            if (alignment == null) {
                alignment = "left";
            }
            switch (alignment){
                case "left":
                    startPos = 0;
                    break;
                case "center":
                    // Centre and right positions use the measured width plus a gap after every
                    // character but the last; e.g. in a 300 px box a 200 px line of 4 characters
                    // at spacing 10 spans 230 px, giving 35 px centred and 70 px right.
                    startPos = (boxWidth - (textPaint.measureText(line) + letterSpacingLen)) / 2;
                    break;
                case "right":
                    startPos = boxWidth - (textPaint.measureText(line) + letterSpacingLen);
            }
            float hSpace = 0;
            // Characters are drawn one at a time so letter spacing can be added between them.
            for (int i = 0;i < lineLen;i = line.offsetByCodePoints(i, 1)){
                // One character, a surrogate pair taken whole.
                String charString = line.substring(i, line.offsetByCodePoints(i, 1));
                // Shadow, fill and outline are drawn in that order at the same baseline, so the
                // outline sits on top of the fill and the shadow pass beneath both.
                canvas.drawText(charString,startX + startPos + hSpace,startY + textHeight,shadowPaint);
                canvas.drawText(charString,startX + startPos + hSpace,startY + textHeight,textPaint);
                canvas.drawText(charString,startX + startPos + hSpace,startY + textHeight,strokePaint);
                //计算绘制下一个字符的位置
                if (charString.equals(" ")) {
                    // A space advances only by its own width, with no letter spacing.
                    hSpace += textPaint.measureText(charString);
                }else{
                    hSpace = hSpace + textPaint.measureText(charString) + letterSpacing;
                }
            }
            textHeight = textPaint.getTextSize() + textHeight + line_space;
        }
    }
    /*
    格式化文字
     */
    private static String formatText(int textType, String text) {
        // Type 2 treats the text as a SimpleDateFormat pattern formatted with the current time in
        // English, e.g. "HH:mm" becomes the current hour and minute; an invalid pattern is printed
        // and the text returned unchanged. Every other type returns the text as is.
        switch (textType){
            case 2://动态文字
                Date date = new Date();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(text, Locale.ENGLISH);
                    text = sdf.format(date);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 0:
            default:
                break;
        }
        return text;
    }
}
