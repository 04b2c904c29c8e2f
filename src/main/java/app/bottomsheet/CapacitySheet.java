/*
 * Builds the capacity sheet for capacityItem, but only after the base build succeeds; otherwise it
 * returns false. An item with a "health_effect" detail gets a marker tinted with the parsed
 * iconColor and shows its "status" detail. Any other item gets a color and status line derived
 * from its "color" and "empty_num" details. Both paths set the header icon, then fix the content
 * height and refresh the layout.
 */
package app.bottomsheet;

import android.graphics.Color;

import icons.IconUtil;

import org.zenvevex.neshan.yazd.R;

import sheetbase.BaseCapacitySheet;
import utils.BitmapUtils;
import utils.StringUtils;

public class CapacitySheet extends BaseCapacitySheet {
    @Override
    public boolean buildBottomSheet() {
        if (!super.buildBottomSheet())
            return false;

        setSheetTitle(capacityItem.poi.getTitle(), R.color.theme_color, R.color.white);

        boolean hasHealthEffect = StringUtils.isNotEmpty(capacityItem.detailMap.get("health_effect"));
        if (hasHealthEffect) {
            String status = capacityItem.detailMap.get("status");
            int color = Color.parseColor(capacityItem.iconColor);
            // A status of "-" is replaced by the no-data text.
            String statusText = "-".equals(status) ? "اطلاعاتی در دسترس نیست." : status;
            getIconView().setImageBitmap(BitmapUtils.createMarker(getContext(),
                    IconUtil.getIconBitmap(getActivity(), capacityItem.poi.getIconName()),
                    R.color.black,
                    color));
            setStatusText(statusText);
        } else {
            // -1 marks a missing count; it selects capacity_color_01 below and keeps the no-data
            // text.
            int empty = -1;
            int color;

            if (StringUtils.isNotEmpty(capacityItem.detailMap.get("empty_num"))) {
                empty = Integer.parseInt(capacityItem.detailMap.get("empty_num"));
            }

            if (StringUtils.isNotEmpty(capacityItem.detailMap.get("color"))) {
                color = R.color.capacity_color_04;
                // An explicit color wins over the count, and toUpperCase lets lowercase hex match.
                // "#CC0000" keeps the preset capacity_color_04, and any unlisted value falls to
                // capacity_color_01.
                switch (capacityItem.detailMap.get("color").toUpperCase()) {
                    case "#FFA624":
                        color = R.color.capacity_color_03;
                        break;
                    case "#00B050":
                        color = R.color.capacity_color_02;
                        break;
                    case "#CC0000":
                        break;
                    default:
                        color = R.color.capacity_color_01;
                        break;
                }
            } else {
                // Without a color detail, the count decides: 15 gives capacity_color_04, 35 gives
                // capacity_color_03 and 80 gives capacity_color_02.
                if (empty < 0) {
                    color = R.color.capacity_color_01;
                } else if (empty <= 20) {
                    color = R.color.capacity_color_04;
                } else if (empty <= 50) {
                    color = R.color.capacity_color_03;
                } else {
                    color = R.color.capacity_color_02;
                }
            }

            String statusText = "اطلاعاتی در دسترس نیست.";
            // A positive count is appended to the status text, exactly 0 gets its own text, and -1
            // keeps the no-data text.
            if (empty > 0)
                statusText = "ظرفیت خالی: " + empty;
            else if (empty >= 0) {
                statusText = "ظرفیت تکمیل";
            }

            getIconView().setImageBitmap(BitmapUtils.createMarkerFromRes(getContext(),
                    IconUtil.getIconBitmap(getActivity(), capacityItem.poi.getIconName()),
                    R.color.black,
                    color));
            // The subtitle uses the same color resource as the marker.
            setSheetSubtitle(statusText, color, R.color.white);
        }

        setContentHeight(8);

        refreshLayout();
        return true;
    }
}
