/*
 * Flattens a tree of monitoring Items into KeyValue rows named by dotted paths. wrap first scans
 * every TimeCounterItem to find the largest count, average, minimum and maximum and turns each
 * into a formatted width. It then walks the tree twice: the first pass emits counter, long, date
 * and string values, and the second emits timing rows with those columns right-aligned. The
 * formatters and widths are static fields that each wrap call rewrites.
 */
package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.monitoring.CounterItem;
import com.lanvebex.licensing.monitoring.DateItem;
import com.lanvebex.licensing.monitoring.Item;
import com.lanvebex.licensing.monitoring.LongItem;
import com.lanvebex.licensing.monitoring.StringItem;
import com.lanvebex.licensing.monitoring.TimeCounterItem;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MonitoringItemWrapper
{
  private static NumberFormat numFmt;

  private static DateFormat dateFmt;

  private static long maxCount, maxMin, maxMax, maxAvg;

  private static int lmaxCount, lmaxMin, lmaxMax, lmaxAvg;

  public static KeyValue[] wrap(Item root)
  {
    numFmt = NumberFormat.getInstance();
    dateFmt = DateFormat.getDateTimeInstance();

    maxAvg = 0;
    maxMax = 0;
    maxMin = 0;
    maxCount = 0;

    // Must run before the width fields are set; the widths are the formatted lengths of these
    // maxima.
    traverseForSize(root);

    lmaxCount = numFmt.format(maxCount).length();
    lmaxMin = numFmt.format(maxMin).length();
    lmaxMax = numFmt.format(maxMax).length();
    lmaxAvg = numFmt.format(maxAvg).length();

    List<KeyValue> list = new ArrayList<KeyValue>();
    // Plain values come first in the result and the detailed timing rows after them.
    traverse(root, list, "", false);
    traverse(root, list, "", true);
    return list.toArray(new KeyValue[list.size()]);
  }

  private static void traverseForSize(Item root)
  {
    for (Iterator<Item> it = root.iterator(); it.hasNext();)
    {
      Item child = it.next();

      if (child instanceof TimeCounterItem)
      {
        TimeCounterItem tci = (TimeCounterItem) child;
        long count = tci.getCount();
        // A minimum still at Long.MAX_VALUE or a maximum at Long.MIN_VALUE means no sample was
        // taken, so it counts as 0; the average is integer division, so an accumulated 10 over a
        // count of 4 gives 2.
        long min = (tci.getMinValue() == Long.MAX_VALUE ? 0 : tci.getMinValue());
        long max = (tci.getMaxValue() == Long.MIN_VALUE ? 0 : tci.getMaxValue());
        long avg = (count == 0 ? 0 : tci.getAccumValue() / count);

        maxCount = Math.max(maxCount, count);
        maxMin = Math.max(maxMin, min);
        maxMax = Math.max(maxMax, max);
        maxAvg = Math.max(maxAvg, avg);
      }
      else
        traverseForSize(child);
    }
  }

  private static void traverse(Item root, List<KeyValue> list, String prefix, boolean detailed)
  {
    for (Iterator<Item> it = root.iterator(); it.hasNext();)
    {
      Item child = it.next();
      String str = null;

      if (detailed)
      {
        if (child instanceof TimeCounterItem)
        {
          TimeCounterItem tci = (TimeCounterItem) child;
          long count = tci.getCount();
          long min = (tci.getMinValue() == Long.MAX_VALUE ? 0 : tci.getMinValue());
          long max = (tci.getMaxValue() == Long.MIN_VALUE ? 0 : tci.getMaxValue());
          long avg = (count == 0 ? 0 : tci.getAccumValue() / count);

          String sCount = numFmt.format(count);
          String sMin = numFmt.format(min);
          String sMax = numFmt.format(max);
          String sAvg = numFmt.format(avg);

          StringBuilder strBuilder = new StringBuilder();

          // Left-pads each field to its column width; if the widest count formats as "1,234" and
          // this one as "12", three spaces come first, and the columns are count, average, min and
          // max, each separated by two spaces.
          int off = lmaxCount - sCount.length();
          while (off-- > 0)
            strBuilder.append(' ');
          strBuilder.append(sCount).append("  ");
          off = lmaxAvg - sAvg.length();
          while (off-- > 0)
            strBuilder.append(' ');
          strBuilder.append(sAvg).append("  ");
          off = lmaxMin - sMin.length();
          while (off-- > 0)
            strBuilder.append(' ');
          strBuilder.append(sMin).append("  ");
          off = lmaxMax - sMax.length();
          while (off-- > 0)
            strBuilder.append(' ');
          strBuilder.append(sMax);

          str = strBuilder.toString();
          list.add(new KeyValue(prefix + child.name, str));
        }
      }
      else
      {
        if (child instanceof CounterItem || child instanceof LongItem)
          list.add(new KeyValue(prefix + child.name, numFmt.format(child.getLongValue())));
        else if (child instanceof DateItem)
          list.add(new KeyValue(prefix + child.name, (child.getLongValue() == 0 ? "" : dateFmt.format(new Date(child.getLongValue())))));
        else if (child instanceof StringItem)
          list.add(new KeyValue(prefix + child.name, ((StringItem) child).getStringValue()));
      }

      // Recurses into every child, including timing items, and extends the name prefix to
      // "parent.child.".
      traverse(child, list, prefix + child.name + "."	, detailed);
    }
  }
}
