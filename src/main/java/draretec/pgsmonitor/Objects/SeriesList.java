/*
 * Collects the graph's DataSeries and derives shared axis extents from them. The X span comes from
 * the series' first and last keys, the Y extremes from their tracked minimum and maximum, and a
 * windowed Y range from computeRange. Each extent method falls back to a fixed value when the list
 * is empty.
 */
package draretec.pgsmonitor.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * List of the graph's DataSeries.
 */
public final class SeriesList extends ArrayList<DataSeries> {
    final PGSGraph owner;

    /**
     * Set by computeRange to the top of the last computed range, or directly by setMaxValue, and
     * reset to zero by clearAll.
     */
    private float maxValue=0f;

    public static int getGridLines() {
        return(4);
        }

    public SeriesList(PGSGraph graph)
        {
        super();
        this.owner=graph;
        }

    /**
     * Iterates owner.series rather than this list. Besides the points inside the window, it counts
     * each series' first point and the neighbours just outside the window. With keys 0 to 5 and
     * the window [2,3], keys 0 to 4 count and the loop stops at key 5.
     */
    public final double computeRange(double startOffs, double endOffs)
        {
        DataSeries 		iSeries;
        double 			result=0.0;
        double 			minY=Double.MAX_VALUE;
        double 			maxY=-Double.MAX_VALUE;
        double 			startX=0.0;
        double 			startY=0.0;
        double 			posX,posY;
        boolean			isFirst;

        //Y range of the points around the X window [startOffs,endOffs], over all series

        Iterator iSeriesE = owner.series.iterator();
        while (iSeriesE.hasNext()) {
            iSeries=(DataSeries)(iSeriesE.next());
            isFirst=true;
            for (Map.Entry point : iSeries.getPoints().entrySet()) {
                posX=((Integer)(point.getKey())).intValue();
                posY=((Float)(point.getValue())).floatValue();
                if (isFirst==false) {
                    if (posX<startOffs) { startX=posX; startY=posY; continue; }
                    if (startX>endOffs) { startX=posX; startY=posY; break; }
                    if (minY>startY) { minY=startY; }
                    if (maxY<startY) { maxY=startY; }
                    }
                if (minY>posY) { minY=posY; }
                if (maxY<posY) { maxY=posY; }
                isFirst=false;
                startX=posX;
                startY=posY;
                }
            }
        // No points give the range 0 to 1, and a flat range is widened by one on each side, so all
        // values of 5 give 4 to 6 and a result of 2.
        if (minY>maxY) { minY=0.0; maxY=1.0; }
        if (minY==maxY) { minY-=1.0; maxY+=1.0; }
        maxValue=(float)(maxY);
        result=(maxY-minY);
        return(result);
        }

    public final void clearAll()
        {
        this.maxValue=0f;
        for (DataSeries trace : this) {
            trace.reset();
            }
        }

    public final void setMaxValue(float value)
        {
        this.maxValue=value;
        }

    public final boolean addSeries(final DataSeries series)
        {
        return(super.add(series));
        }

    public final int getSpan()
        {
        return(getMaxX()-getMinX());
        }

    public final int getMinX() {
        int value=Integer.MAX_VALUE;
        for (DataSeries trace : this) {
            if (value>trace.getFirstKey()) { value=trace.getFirstKey(); }
            }
        // An empty list gives 0 here and 10 from getMaxX, a span of 10. An empty series adds first
        // key 0 and last key 1.
        return( (value==Integer.MAX_VALUE) ? 0 : value);
        }

    public final int getMaxX() {
        int value=Integer.MIN_VALUE;
        for (DataSeries trace : this) {
            if (value<trace.getLastKey()) { value=trace.getLastKey(); }
            }
        return( (value==Integer.MIN_VALUE) ? 10 : value);
        }

    public final float getRangeY()
        {
        float rangeMax=getMaxY();
        float rangeMin=Float.MAX_VALUE;
        for (DataSeries trace : this) {
            if (rangeMin>trace.getMinValue()) { rangeMin=trace.getMinValue(); }
            }
        return(rangeMax-((rangeMin==Float.MAX_VALUE) ? 0f : rangeMin));
        }

    public final float getMaxY()
        {
        // Float.MIN_VALUE is the smallest positive float, so an empty list or maxima that are all
        // zero yield 1.
        float value=Float.MIN_VALUE;
        for (DataSeries trace : this) {
            if (value<trace.getMaxValue()) { value=trace.getMaxValue(); }
            }
        return( (value==Float.MIN_VALUE) ? 1f : value);
        }

    public final float getMaxValue()
        {
        return(this.maxValue);
        }
    }
