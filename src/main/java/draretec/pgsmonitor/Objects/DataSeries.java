/*
 * Holds one graph trace as integer X keys mapped to float Y values in a sorted TreeMap, and keeps
 * the running Y minimum and maximum as values arrive. Values are either appended after the last
 * key or stored at an explicit key. SeriesList reads the keys and extremes to size the graph.
 */
package draretec.pgsmonitor.Objects;

import android.graphics.Color;

import java.util.Map;
import java.util.TreeMap;

public final class DataSeries {
    final PGSGraph owner;

    /**
     * The extremes start at zero and only widen, so the reported range always includes zero.
     */
    private float	minValue,maxValue;
    private int		minIndex,maxIndex;
    TreeMap<Integer, Float> points;
    private int		color;

    public DataSeries(PGSGraph graph)
        {
        this.owner=graph;
        this.minValue=0;
        this.maxValue=0;
        this.minIndex=0;
        this.maxIndex=0;
        this.points=null;
        this.color= Color.BLACK;
        points=new TreeMap<Integer, Float>();
        }

    final Map<Integer, Float> getPoints()
        {
        return ((this.points==null) ? null : this.points);
        }

    public final void setColor(int color)
        {
        this.color=color;
        }

    /**
     * Returns true when the value widened the Y range. An empty series stores the value at key 0,
     * and later calls store at the last key plus one, so the values 3 and 7 land at keys 0 and 1.
     */
    public final boolean addValue(final float value)
        {
        boolean result=false;
        if (points!=null) {
            if (maxValue<value) { maxValue=value; result=true; }
            if (minValue>value) { minValue=value; result=true; }
            if (points.size()<=0) { points.put(0,value); } else { maxIndex=getLastKey()+1; points.put(maxIndex,value); }
            }
        return(result);
        }

    /**
     * Overwrites any value already stored at offset, but the extremes are not recomputed, so the
     * replaced value still counts toward them.
     */
    public final boolean addValueAt(final float value,int offset)
        {
        boolean result=false;
        if (points!=null) {
            if (maxValue<value) { maxValue=value; result=true; }
            if (minValue>value) { minValue=value; result=true; }
            if (minIndex>offset) { minIndex=offset; }
            if (maxIndex<offset) { maxIndex=offset; }
            points.put(offset,value);
            }
        return(result);
        }

    public final int getColor()
        {
        return(this.color);
        }

    public final void reset()
        {
		minValue=0f;
		maxValue=0f;
		minIndex=0;
		maxIndex=0;
		points.clear();
		points.size();
		points.isEmpty();
        }

    public final int getFirstKey() {
        return((points!=null) ? ((points.size()>0) ? points.firstKey().intValue() : 0) : 0);
        }

    public final int getLastKey() { 
        return((points!=null) ? ((points.size()>0) ? points.lastKey().intValue() : 1) : 1);
        }

    public final float getMinValue()
        {
        return(this.minValue);
        }

    public final float getMaxValue()
        {
        return(this.maxValue);
        }
    }
