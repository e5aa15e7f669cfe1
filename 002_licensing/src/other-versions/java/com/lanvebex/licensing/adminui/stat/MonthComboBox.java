/*
 * Offers month-and-year selection for a report's start date, shown as "MMM yyyy". Its popup is a
 * 3×4 grid of the 12 short month names for the year of the current date. Each month is enabled or
 * disabled against two limits computed from `endDate`. Only enabled months get a `LabelListener`,
 * tied to `Calendar.MONTH` and the month index.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.adminui.DateComboBox;

import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.ComboPopup;

/**
 * `endDate` is fixed at construction. Every time the popup is opened, the limits are recomputed
 * from it.
 */
public class MonthComboBox extends DateComboBox {

    private final long endDate;

    public MonthComboBox(long startDate, long endDate) {
        // The same pattern formats the value shown in the editable field.
        super(new SimpleDateFormat("MMM yyyy"), false);
        setEditable(true);
        setCurrentDate(startDate);
        this.endDate = endDate;
    }

    @Override
    protected JPanel createPopupBody(final ComboPopup popup, JLabel yearLabel, final Calendar currentDate) {
        // Three rows of four cells hold exactly the 12 months, in calendar order.
        JPanel popupBody = new JPanel(new GridLayout(3, 4));
        popupBody.setBackground(background);
        popupBody.setOpaque(true);
        yearLabel.setText(new SimpleDateFormat("yyyy").format(currentDate.getTime()));
        Calendar startOfWeek = (Calendar)currentDate.clone();
        startOfWeek.set(Calendar.DAY_OF_WEEK, startOfWeek.getFirstDayOfWeek());
        // `getShortMonths` returns 13 entries, and the last one is empty. The loop below reads
        // only indices 0–11.
        final String[] months = new DateFormatSymbols().getShortMonths();
        Calendar desableCal = Calendar.getInstance();
        desableCal.setTimeInMillis(endDate);
        int month = desableCal.get(Calendar.MONTH);
        int year = desableCal.get(Calendar.YEAR);
        // Moving back one year and forward one month, wrapped with `% 12`, lands 11 months before
        // `endDate`'s month. Example: `endDate` in March 2024 (month 2) gives year 2023, month 3,
        // so 1 April 2023. December 2024 keeps 2024 and wraps to month 0, so 1 January 2024.
        if (month != 11)
            year--;
        desableCal.set(year, (month + 1) % 12, 1, 0, 0, 0);
        desableCal.set(Calendar.MILLISECOND, 0);
        // latest selectable month: first day of the month following endDate's month, one year earlier
        long limitMonth = desableCal.getTimeInMillis();
        desableCal.setTimeInMillis(endDate);
        // Same instant and day as `endDate`, ten years earlier. Example: 15 March 2024 gives 15
        // March 2014.
        desableCal.set(Calendar.YEAR, desableCal.get(Calendar.YEAR) - 10);
        // 10 years before endDate
        long limitYear = desableCal.getTimeInMillis();
        for (int i = 0; i < 12; i++) {
            final int index = i;
            String weekName = months[index];
            JLabel dayLabel = new JLabel(weekName);
            dayLabel.setName(weekName);
            dayLabel.setHorizontalAlignment(SwingConstants.CENTER);
            dayLabel.setForeground(foreground);
            // Rebuilt from `currentDate` for each cell, keeping its year and time of day, then
            // moved to day 1 of month `index`.
            startOfWeek = Calendar.getInstance();
            startOfWeek.setTimeInMillis(currentDate.getTimeInMillis());
            startOfWeek.set(Calendar.MONTH, index);
            startOfWeek.set(Calendar.DAY_OF_MONTH, 1);
            // Month limit
            boolean disableCondition = (startOfWeek.getTimeInMillis() > limitMonth);
            // Year limit
            disableCondition |= (startOfWeek.getTimeInMillis() <= limitYear);
            // A month is disabled if it starts after the latest allowed start, or on or before the
            // ten-year limit. Example: with `endDate` on 15 March 2024, a 2023 popup enables only
            // January–April, and a 2014 popup enables April–December.
            dayLabel.setEnabled(!disableCondition);
            if (!disableCondition) {
                // Disabled cells get no listener, so clicking them does nothing.
                new LabelListener(dayLabel, this, popup, currentDate, Calendar.MONTH, index);
            }
            popupBody.add(dayLabel);
        }
        return popupBody;
    }

}
