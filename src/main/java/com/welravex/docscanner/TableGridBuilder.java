/*
 * Turns text blocks, each tagged with begin and end grid line indices, into table outlines made of
 * horizontal and vertical ruling segments. Callers fill the public blocks list and then call
 * getCells, which builds once and caches the result in cells; getCellCount only reports what is
 * already cached. buildCells splits the blocks into one LineGridIndex per table, adds the closing
 * bottom and right lines, and then emits one TableCell per table. Touching segments on a line are
 * joined by mergeAlongX or mergeAlongY.
 */
package com.welravex.docscanner;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TableGridBuilder {
	public ArrayList<TextBlock> blocks=new ArrayList<TextBlock>();
	private ArrayList<TableCell> cells=new ArrayList<TableCell>();
	/**
	 * Joins runs of segments where each one starts within one unit in y of where the running
	 * segment ends; expects a non-empty list sorted by start y. For example, 0→10, 10.5→20 and
	 * 30→40 give 0→20 and 30→40. A single segment comes back as the same list; only the last run
	 * is checked for positive length before it is kept.
	 */
	protected ArrayList<Segment> mergeAlongY(ArrayList<Segment> lines)
	{
		if(lines.size()==1)
			return lines;
		ArrayList<Segment> output=new ArrayList<TableGridBuilder.Segment>();
		PointF startpos=lines.get(0).start,endpos=lines.get(0).end;
		for(int i=1;i<lines.size();i++) {
			if(Math.abs(lines.get(i).start.y-endpos.y)<1) {
				endpos=lines.get(i).end;
			}
			else {
				Segment segment=new Segment();
				segment.start=startpos;
				segment.end=endpos;
				output.add(segment);
				startpos=lines.get(i).start;
				endpos=lines.get(i).end;
			}
		}
		if(endpos.y>startpos.y) {
			Segment segment=new Segment();
			segment.start=startpos;
			segment.end=endpos;
			output.add(segment);
		}
		return output;	
	}
	/**
	 * Same as mergeAlongY but on x, for horizontal segments sorted by start x.
	 */
	protected ArrayList<Segment> mergeAlongX(ArrayList<Segment> lines)
	{
		if(lines.size()==1)
			return lines;
		ArrayList<Segment> output=new ArrayList<TableGridBuilder.Segment>();
		PointF startpos=lines.get(0).start,endpos=lines.get(0).end;
		for(int i=1;i<lines.size();i++) {
			if(Math.abs(lines.get(i).start.x-endpos.x)<1) {
				endpos=lines.get(i).end;
			}
			else {
				Segment segment=new Segment();
				segment.start=startpos;
				segment.end=endpos;
				output.add(segment);
				startpos=lines.get(i).start;
				endpos=lines.get(i).end;
			}
		}
		if(endpos.x>startpos.x) {
			Segment segment=new Segment();
			segment.start=startpos;
			segment.end=endpos;
			output.add(segment);
		}
		return output;	
	}
	private ArrayList<TableCell> buildCells() {
		 if(cells.size()>0)
			return cells;
		 ArrayList<LineGridIndex> linegrids=new ArrayList<TableGridBuilder.LineGridIndex>();
		 LineGridIndex grid=new LineGridIndex();
		 for(int i=0;i<blocks.size();i++)
		 {
			TextBlock block=blocks.get(i);
			if(block.gridPosition[0]==0&&block.gridPosition[1]==0&&grid.rowSpans.get(0)!=null&&grid.colSpans.get(0)!=null&&grid.rowTops.get(0)<block.bounds.top)
			{
				if(grid.maxRow>=1)
					linegrids.add(grid);
				grid=new LineGridIndex();
			}
			// Each block adds its column begin/end pair under its top line and its row begin/end
			// pair under its left line. rowTops and colLefts keep the top and left of the last
			// block seen on each line.
			ArrayList<Integer> rowspan=grid.rowSpans.get(block.gridPosition[1]);
			if(rowspan==null) {
				rowspan=new ArrayList<Integer>();
				grid.rowSpans.put(block.gridPosition[1], rowspan);
			}
			rowspan.add(block.gridPosition[0]);
			rowspan.add(block.gridPosition[2]);
			if(block.gridPosition[2]>grid.maxCol)
				grid.maxCol=block.gridPosition[2];
			grid.rowTops.put(block.gridPosition[1], block.bounds.top);
			if(block.gridPosition[1]==0&&block.bounds.top<grid.minTop)
				grid.minTop=block.bounds.top;
			ArrayList<Integer> colspan=grid.colSpans.get(block.gridPosition[0]);
			if(colspan==null) {
				colspan=new ArrayList<Integer>();
				grid.colSpans.put(block.gridPosition[0], colspan);
			}
			colspan.add(block.gridPosition[1]);
			colspan.add(block.gridPosition[3]);
			if(block.gridPosition[3]>grid.maxRow)
				grid.maxRow=block.gridPosition[3];
			grid.colLefts.put(block.gridPosition[0], block.bounds.left);
			if(block.gridPosition[0]==0&&block.bounds.left<grid.minLeft)
				grid.minLeft=block.bounds.left;
		 }
		 if(grid.maxRow>=1)
			 linegrids.add(grid);
		 if(linegrids.size()==0)
			 return new ArrayList<TableCell>();
		 // The second pass walks the blocks again and steps to the next table at each 0,0 block.
		 // Blocks ending on the last row line add their spans there and set that line's y to their
		 // bottom; blocks ending on the last column line set its x to their right.
		 grid=linegrids.get(0);
		 int j=-1;
		 for(int i=0;i<blocks.size();i++)
		 {
			TextBlock block=blocks.get(i);
			if(block.gridPosition[0]==0&&block.gridPosition[1]==0) {
				j++;
				if(j>=linegrids.size())
					break;
				grid=linegrids.get(j);
			}
			if(block.gridPosition[3]==grid.maxRow)
			{
				ArrayList<Integer> rowspan=grid.rowSpans.get(grid.maxRow);
				if(rowspan==null) {
					rowspan=new ArrayList<Integer>();
					grid.rowSpans.put(grid.maxRow, rowspan);
				}
				rowspan.add(block.gridPosition[0]);
				rowspan.add(block.gridPosition[2]);
				if(block.bounds.bottom>grid.maxBottom)
					grid.maxBottom=block.bounds.bottom;
				grid.rowTops.put(grid.maxRow, block.bounds.bottom);
			}
			if(block.gridPosition[2]==grid.maxCol)
			{
				ArrayList<Integer> colspan=grid.colSpans.get(grid.maxCol);
				if(colspan==null) {
					colspan=new ArrayList<Integer>();
					grid.colSpans.put(grid.maxCol, colspan);
				}
				colspan.add(block.gridPosition[1]);
				colspan.add(block.gridPosition[3]);
				if(block.bounds.right>grid.maxRight)
					grid.maxRight=block.bounds.right;
				grid.colLefts.put(grid.maxCol, block.bounds.right);
			}
		 }
		 for(int i=0;i<linegrids.size();i++)
		 {
			 grid=linegrids.get(i);
			 // The cell bounds are the outer edges found in the two passes.
			 TableCell cell=new TableCell(new Rect(grid.minLeft,grid.minTop,grid.maxRight,grid.maxBottom));
			 //build horizontal lines
			 for(int m=0;m<=grid.maxRow;m++)
			 {
				 SegmentGroup lines=new SegmentGroup();
				 // Expects a span list for every line index from 0 to maxRow, that is, at least
				 // one block on each line.
				 ArrayList<Integer> rowspan=grid.rowSpans.get(m);
				 int start=0,end=0;
				 for(int k=0;k<rowspan.size();k+=2)
				 {
					if(k==0) {
						start=rowspan.get(k);
						end=rowspan.get(k+1);
						continue;
					}
					if(rowspan.get(k).equals(rowspan.get(k-1)))
						end=rowspan.get(k+1);
					else {
						if(end>start)
						{
							Segment line=new Segment();
							line.start=new PointF(grid.colLefts.get(start),grid.rowTops.get(m));
							line.end=new PointF(grid.colLefts.get(end),grid.rowTops.get(m));
							lines.segments.add(line);
						}
						start=rowspan.get(k);
						end=rowspan.get(k+1);
					}
				 }
				 // The last chain is emitted here; a chain whose end is not past its start is
				 // skipped.
				 if(end>start)
				 {
					Segment line=new Segment();
					line.start=new PointF(grid.colLefts.get(start),grid.rowTops.get(m));
					line.end=new PointF(grid.colLefts.get(end),grid.rowTops.get(m));
					lines.segments.add(line);
				 }
				 //merge adjacent segments
				 if(lines.segments.size()>1)
				 {
					// Horizontal lines are sorted by x and joined with mergeAlongX because
					// mergeAlongX compares x.
					Collections.sort(lines.segments,this.new PointXComparator());
					// Chains from pairs that were not consecutive in the list can still touch once
					// sorted, and this joins them.
					ArrayList<Segment> newlines=mergeAlongX(lines.segments);
					lines.segments.clear();
					lines.segments.addAll(newlines);
				 }
				 cell.horizontalLines.add(lines);
			 }
			 //build vertical lines
			 for(int m=0;m<=grid.maxCol;m++)
			 {
				 SegmentGroup lines=new SegmentGroup();
				 ArrayList<Integer> colspan=grid.colSpans.get(m);
				 int start=0,end=0;
				 // Same chaining over the row spans of column line m, giving vertical segments at
				 // that line's x from rowTops[start] to rowTops[end].
				 for(int k=0;k<colspan.size();k+=2)
				 {
					 if(k==0) {
						 start=colspan.get(k);
						 end=colspan.get(k+1);
						 continue;
					 }
					 if(colspan.get(k).equals(colspan.get(k-1)))
						 end=colspan.get(k+1);
					 else {
						 if(end>start) {
							 Segment line=new Segment();
							 line.start=new PointF(grid.colLefts.get(m),grid.rowTops.get(start));
						     line.end=new PointF(grid.colLefts.get(m),grid.rowTops.get(end));
						     lines.segments.add(line);
						 }
						 start=colspan.get(k);
						 end=colspan.get(k+1);
					 }
				 }
				 if(end>start) {
					 Segment line=new Segment();
					 line.start=new PointF(grid.colLefts.get(m),grid.rowTops.get(start));
					 line.end=new PointF(grid.colLefts.get(m),grid.rowTops.get(end));
					 lines.segments.add(line);
				 }
				 //merge adjacent segments
				 if(lines.segments.size()>1) {
					 // Vertical lines are sorted by y and joined with mergeAlongY because
					 // mergeAlongY compares y.
					 Collections.sort(lines.segments,this.new PointYComparator());
					 ArrayList<Segment> newlines=mergeAlongY(lines.segments);
					 lines.segments.clear();
					 lines.segments.addAll(newlines);
				 }
				 cell.verticalLines.add(lines);
			 }
			 cells.add(cell);
		}
		 return cells;
	}
	/**
	 * Does not build; it is 0 until getCells has run or addCell was called.
	 */
	public int getCellCount()
	{
		return cells.size();
	}
	
	/**
	 * Builds only while the cache is empty, so a table-less input is rebuilt on every call, and a
	 * cell added through addCell stops any build.
	 */
	public ArrayList<TableCell> getCells()
	{
		if(cells.size()==0)
		{
			cells=buildCells();
		}
		return cells;	
	}
	public void addCell(TableCell cell) {
		cells.add(cell);
	}
	/**
	 * Input unit: bounds supply the edge coordinates, and gridPosition supplies the line indices;
	 * text and tag are not read in this class.
	 */
	protected static class TextBlock{
		public Rect bounds;
		public String text;
		public int[] gridPosition;//[columnbegin,rowbegin,columnend,rowend]
		public String tag;
	}
	public static class Segment
	{
		public PointF start;
		public PointF end;
	}
	/**
	 * Every segment on one ruling line index; getSegments returns the live list.
	 */
	public static class SegmentGroup
	{
		private ArrayList<Segment> segments=new ArrayList<TableGridBuilder.Segment>();
		public ArrayList<Segment> getSegments() {
			return this.segments;
		}
	}
	/**
	 * One table: outer bounds, plus one SegmentGroup for each horizontal line index and for each
	 * vertical line index, in index order.
	 */
	public static class TableCell{
		private Rect bounds;
		private ArrayList<SegmentGroup> horizontalLines;
		private ArrayList<SegmentGroup> verticalLines;		
		
		/**
		 * Returns a copy, so callers cannot move the stored bounds.
		 */
		public Rect getBounds() {
			return new Rect(bounds);
		}

		public ArrayList<SegmentGroup> getHorizontalLines() {
			return horizontalLines;
		}

		public ArrayList<SegmentGroup> getVerticalLines() {
			return verticalLines;
		}
		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
		/**
		 * Deep copy with new groups, segments and PointF objects, so editing the copy leaves this
		 * cell unchanged; the constructor copies bounds.
		 */
		public TableCell copy() {
			TableCell cell=new TableCell(bounds);
			for(int i=0;i<this.horizontalLines.size();i++) {
				ArrayList<Segment> lines=horizontalLines.get(i).getSegments();
				SegmentGroup segmentGroup=new SegmentGroup();
				for(int j=0;j<lines.size();j++) {
					Segment seg=new Segment();
					seg.start=new PointF(lines.get(j).start.x,lines.get(j).start.y);
					seg.end=new PointF(lines.get(j).end.x,lines.get(j).end.y);
					segmentGroup.getSegments().add(seg);
				}
				cell.horizontalLines.add(segmentGroup);
			}
			for(int i=0;i<this.verticalLines.size();i++) {
				ArrayList<Segment> lines=verticalLines.get(i).getSegments();
				SegmentGroup segmentGroup=new SegmentGroup();
				for(int j=0;j<lines.size();j++) {
					Segment seg=new Segment();
					seg.start=new PointF(lines.get(j).start.x,lines.get(j).start.y);
					seg.end=new PointF(lines.get(j).end.x,lines.get(j).end.y);
					segmentGroup.getSegments().add(seg);
				}
				cell.verticalLines.add(segmentGroup);
			}
			
			return cell;
		}		
		public TableCell(Rect cellRect) {
			bounds=new Rect(cellRect);
			horizontalLines=new ArrayList<TableGridBuilder.SegmentGroup>();
			verticalLines=new ArrayList<TableGridBuilder.SegmentGroup>();
		}
	};
	/**
	 * Per-table index filled by buildCells: rowSpans maps a horizontal line index to flat
	 * begin/end column pairs, and colSpans maps a vertical line index to row pairs. rowTops and
	 * colLefts give each line's y and x.
	 */
	public static class LineGridIndex
	{
		public SparseArray<ArrayList<Integer>> rowSpans=new SparseArray<ArrayList<Integer>>();
		public SparseArray<ArrayList<Integer>> colSpans=new SparseArray<ArrayList<Integer>>();
		public SparseArray<Integer> rowTops=new SparseArray<Integer>();
		public SparseArray<Integer> colLefts=new SparseArray<Integer>();
		/**
		 * Maximum searches start at 0, so only positive bottoms and rights raise these values.
		 */
		public int maxBottom=0;
		/**
		 * The largest int is the starting value for the minimum searches, so any coordinate
		 * lowers these minimums.
		 */
		public int minLeft=Integer.MAX_VALUE,minTop=Integer.MAX_VALUE;
		public int maxRight=0;
		public int maxCol=0,maxRow=0;
	};
	
	/**
	 * Orders segments by the x of their start point, before horizontal merging.
	 */
	protected class PointXComparator implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByX((Segment)lhs,(Segment)rhs);
		}
		public int compareByX(Segment first,Segment second)
		{
			return first.start.x<second.start.x?-1:1;
		}
		
	}
	
	/**
	 * Orders segments by the y of their start point, before vertical merging.
	 */
	protected class PointYComparator implements Comparator{

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByY((Segment)lhs,(Segment)rhs);
		}
		public int compareByY(Segment first,Segment second)
		{
			return first.start.y<second.start.y?-1:1;
		}
		
	}
}
