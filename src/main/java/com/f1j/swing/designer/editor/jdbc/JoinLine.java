package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.JoinCondition;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Represents a join between two tables. Provides information about the join condition, and
 * visual representation of the join.
 * 
 */
class JoinLine {
    // layouts
    private final static int LINE_LEFT_LEFT = 1;
    private final static int LINE_LEFT_RIGHT = 2;
    private final static int LINE_RIGHT_LEFT = 3;
    private final static int LINE_RIGHT_RIGHT = 4;

    // drawing constants
    private final static int ENDLINE_OFFSET = 20;

    /**
     * Names read as edge of first table, then edge of second table. LINE_LEFT_RIGHT runs from the
     * first table's left edge to the second table's right edge. Only calcLineLayout sets this,
     * once per draw.
     */
    int m_lineLayout = LINE_LEFT_LEFT;
    /**
     * Four points make three segments. Points 0 and 1 share the first column's y, and points 2 and
     * 3 share the second column's y, so the middle segment is the only one that may slope.
     */
    private final int[] m_lineX = new int[4];
    private final int[] m_lineY = new int[4];
    /**
     * Offsets are relative to the tip at 0,0. Positive x offsets put the body to the right, so
     * this head points left, into a table whose right edge the line meets.
     */
    private Arrowhead m_leftArrow = new Arrowhead(new int[] { 0, 7, 7 }, new int[] { 0, -4, 4 });
    private Arrowhead m_rightArrow = new Arrowhead(new int[] { 0, -7, -7 }, new int[] { 0, -4, 4 });
    /**
     * Selected heads are larger to match the 3-pixel selected line.
     */
    private Arrowhead m_leftSelectedArrow = new Arrowhead(new int[] { 0, 10, 10 }, new int[] { 0, -6, 6 });
    private Arrowhead m_rightSelectedArrow = new Arrowhead(new int[] { 0, -10, -10 }, new int[] { 0, -6, 6 });

    /**
     * Condition of this join.
     */
    private JoinCondition m_joinCondition;

    /**
     * Table which is the primary table of the join.
     */
    private TableFrame m_firstFrame;

    /**
     * Table which is the secondary table of the join.
     */
    private TableFrame m_secondFrame;

    /**
     * Constructs a new JoinLine.
     */
    public JoinLine(JoinCondition joinCondition, TableFrame first, TableFrame second) {
        m_firstFrame = first;
        m_secondFrame = second;
        m_joinCondition = joinCondition;
    }

    /**
     * Gets the join condition associated with this join line.
     * 
     * @return The join condition on this link.
     */
    public JoinCondition getJoinCondition() {
        return m_joinCondition;
    }

    /**
     * Handles a join change.
     */
    public void joinModified(TableFrame first, TableFrame second) {
        m_firstFrame = first;
        m_secondFrame = second;
    }

    /**
     * Draws a join line.
     * 
     * @param graphics The drawing context.
     * @param selected Whether or not this join is selected.
     */
    public void draw(Graphics graphics, boolean selected) {
        int width;

        width = selected ? 3 : 1;

        // Must run before the decoration and arrowheads, which read the points and layout computed
        // here. Tables may have moved since the last draw.
        recalculate();
        drawJoinBeginDecoration(graphics, selected);
        drawJoinLine(graphics, width);

        // draw the arrowhead on the correct table
        if (m_joinCondition.getType() == EJoinType.LEFT) {
            drawSecondTableArrowHead(graphics, selected);
        } else if (m_joinCondition.getType() == EJoinType.RIGHT) {
            drawFirstTableArrowHead(graphics, selected);
        }
    }

    /**
     * Gets whether or not the point is on a line.
     * 
     * @param x The x location of the point.
     * @param y The y location of the point.
     * @return true if the point lies on one of the line segments.
     */
    public boolean isHit(int x, int y) {
        // Tests the points from the last draw, all zeros before the first one. The 8-pixel
        // tolerance lets a click near a 1-pixel line still hit it.
        for (int i = 0; i < m_lineX.length - 1; i++) {
            if (com.f1j.math.Math.isPointOnLine(m_lineX[i], m_lineY[i], m_lineX[i + 1], m_lineY[i + 1], x, y, 8)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recalculates the parameters of the line from the current table positions and sizes.
     */
    private void recalculate() {
        m_lineLayout = calcLineLayout();
        Rectangle firstBounds = m_firstFrame.getBounds();
        Rectangle secondBounds = m_secondFrame.getBounds();
        // Lines attach at the joined column's row, not at the table's top.
        m_lineY[0] = m_lineY[1] = firstBounds.y + m_firstFrame.getColumnYOffset(m_joinCondition.getLeftColumn());
        m_lineY[2] = m_lineY[3] = secondBounds.y + m_secondFrame.getColumnYOffset(m_joinCondition.getRightColumn());

        if (m_lineLayout == LINE_LEFT_LEFT) {
            // tables are horizontally side-by-side, start at left and move left
            m_lineX[0] = firstBounds.x;
            // Example: firstBounds.x 100 gives points at 100 and 80. The stub sits 20 pixels
            // outside the table's left edge.
            m_lineX[1] = firstBounds.x - ENDLINE_OFFSET;
            m_lineX[2] = secondBounds.x - ENDLINE_OFFSET;
            m_lineX[3] = secondBounds.x;
        } else if (m_lineLayout == LINE_LEFT_RIGHT) {
            // the left-most first table is closer to the second table's right side, start at left and move left
            m_lineX[0] = firstBounds.x;
            m_lineX[1] = firstBounds.x - ENDLINE_OFFSET;
            m_lineX[2] = secondBounds.x + secondBounds.width + ENDLINE_OFFSET;
            m_lineX[3] = secondBounds.x + secondBounds.width;
        } else if (m_lineLayout == LINE_RIGHT_LEFT) {
            // the left-most first table is closer to the second table's left side, start at right and move right
            m_lineX[0] = firstBounds.x + firstBounds.width;
            m_lineX[1] = firstBounds.x + firstBounds.width + ENDLINE_OFFSET;
            m_lineX[2] = secondBounds.x - ENDLINE_OFFSET;
            m_lineX[3] = secondBounds.x;
        } else if (m_lineLayout == LINE_RIGHT_RIGHT) {
            // tables are horizontally side-by-side, start at right and move right
            m_lineX[0] = firstBounds.x + firstBounds.width;
            m_lineX[1] = firstBounds.x + firstBounds.width + ENDLINE_OFFSET;
            m_lineX[2] = secondBounds.x + secondBounds.width + ENDLINE_OFFSET;
            m_lineX[3] = secondBounds.x + secondBounds.width;
        }
    }

    /**
     * Gets the radius of the decoration at the start of the join line.
     * 
     * @param selected Whether or not the join line is selected.
     * @return Radius of the join line decoration.
     */
    int getJoinBeginDecorationRadius(boolean selected) {
        return selected ? 4 : 3;
    }

    /**
     * Draws the decoration at the beginning of the join line. It is located at the column and table of the source of the
     * join line. It is on either the left or right edge of the table depending on the join line end geometry.
     * 
     * @param graphics The drawing context.
     * @param selected Whether or not the join is selected.
     */
    private void drawJoinBeginDecoration(Graphics graphics, boolean selected) {
        int spotRadius;
        int libDiameter; // due to the oval drawing methods, this is a diameter, but it includes the radius offset

        // draw the dot, but don't let it overlap the arrowhead
        spotRadius = getJoinBeginDecorationRadius(selected);
        // Example: radius 3 gives a 6-pixel oval. fillOval takes the top-left corner, so y is
        // shifted up by the radius to centre it on the line.
        libDiameter = spotRadius * 2;
        if (m_lineLayout == LINE_LEFT_LEFT || m_lineLayout == LINE_LEFT_RIGHT) {
            // On a left edge, the oval is moved a full diameter left so it sits outside the table
            // instead of over it.
            graphics.fillOval(m_lineX[0] - libDiameter, m_lineY[0] - spotRadius, libDiameter, libDiameter);
        } else {
            graphics.fillOval(m_lineX[0], m_lineY[0] - spotRadius, libDiameter, libDiameter);
        }
    }

    /**
     * Draws the arrow head on the second table (detail table).
     * 
     * @param graphics The drawing context.
     * @param selected Whether or not the join is selected.
     */
    private void drawSecondTableArrowHead(Graphics graphics, boolean selected) {
        Arrowhead arrowhead;

        if (m_lineLayout == LINE_LEFT_LEFT || m_lineLayout == LINE_RIGHT_LEFT) {
            arrowhead = selected ? m_rightSelectedArrow : m_rightArrow;
        } else {
            arrowhead = selected ? m_leftSelectedArrow : m_leftArrow;
        }

        arrowhead.update(m_lineX[3], m_lineY[3]);
        arrowhead.draw(graphics);
    }

    private void drawFirstTableArrowHead(Graphics graphics, boolean selected) {
        Arrowhead arrowhead;
        int margin;

        // The tip is pushed past the begin dot by its diameter so the two don't overlap. Selected:
        // radius 4 gives an 8-pixel shift.
        margin = getJoinBeginDecorationRadius(selected) * 2;

        if (m_lineLayout == LINE_LEFT_RIGHT || m_lineLayout == LINE_LEFT_LEFT) {
            arrowhead = selected ? m_rightSelectedArrow : m_rightArrow;
            // On a left edge, the shift goes further left, away from the table.
            margin = -margin;
        } else {
            arrowhead = selected ? m_leftSelectedArrow : m_leftArrow;
        }

        arrowhead.update(m_lineX[0] + margin, m_lineY[0]);
        arrowhead.draw(graphics);
    }

    /**
     * Calculates the lineLayout new layout setting according to the current positions of the UI tables that make up the
     * join.
     */
    private int calcLineLayout() {
        Rectangle firstBounds = m_firstFrame.getBounds();
        Rectangle secondBounds = m_secondFrame.getBounds();

        // assume a closest distance first, then try to find a shorter distance...
        int layout = LINE_LEFT_LEFT;
        // Compares horizontal distances between each pair of edges and keeps the smallest. The
        // strict < keeps the earlier layout on ties. Example: first x 0 w 100, second x 150 w 100
        // gives LL 150, LR 250, RL 50, RR 150, so the result is LINE_RIGHT_LEFT.
        int minDist = Math.abs(firstBounds.x - secondBounds.x);
        int dist = Math.abs(firstBounds.x - (secondBounds.x + secondBounds.width));
        if (dist < minDist) {
            layout = LINE_LEFT_RIGHT;
            minDist = dist;
        }

        dist = Math.abs((firstBounds.x + firstBounds.width) - secondBounds.x);
        if (dist < minDist) {
            layout = LINE_RIGHT_LEFT;
            minDist = dist;
        }

        dist = Math.abs((firstBounds.x + firstBounds.width) - (secondBounds.x + secondBounds.width));
        if (dist < minDist) {
            layout = LINE_RIGHT_RIGHT;
            minDist = dist;
        }

        return layout;
    }

    /**
     * Draws the join line using 3 segments.
     * 
     * @param graphics The drawing context.
     * @param width The width of the line to draw.
     */
    private void drawJoinLine(Graphics graphics, int width) {
        assert (m_lineX.length == m_lineY.length);

        // draw line depending on left or right-most first table
        if (m_lineX[0] < m_lineX[3]) {
            drawLine(graphics, m_lineX[0], m_lineY[0], m_lineX[1], m_lineY[1], width);
            drawLine(graphics, m_lineX[1], m_lineY[1], m_lineX[2], m_lineY[2], width);
            drawLine(graphics, m_lineX[2], m_lineY[2], m_lineX[3], m_lineY[3], width);
        } else {
            drawLine(graphics, m_lineX[3], m_lineY[3], m_lineX[2], m_lineY[2], width);
            drawLine(graphics, m_lineX[2], m_lineY[2], m_lineX[1], m_lineY[1], width);
            drawLine(graphics, m_lineX[1], m_lineY[1], m_lineX[0], m_lineY[0], width);
        }
    }

    /**
     * Draws a line of a given thickness. This only works for vertical and horizontal lines.
     * 
     * @param graphics The drawing context.
     * @param x1 The initial x location.
     * @param y1 The initial y location.
     * @param x2 The final x location
     * @param y2 The final y location.
     * @param width The width of the line to draw.
     */
    private void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int width) {
        // Width 1 needs no polygon. Wider lines become a filled quad offset along the normal.
        if (width == 1) {
            graphics.drawLine(x1, y1, x2, y2);
        } else {
            // this calculates the normal of the line.
            double half_width = width / 2.;
            double diffx = x2 - x1;
            double diffy = y2 - y1;
            double slope;
            double angle;

            // Vertical: the angle is PI, so cos is -1 and sin is about 0. Width 3 gives
            // half_width_x -1 (1.5 truncated toward zero) and half_width_y 0.
            if (x1 == x2) {
                angle = Math.PI;
            } else {
                slope = diffy / diffx;
                // Horizontal: slope 0 gives an angle of PI/2, so the offset is x 0, y 1. Rows y1-1
                // through y2+1 are filled, which makes 3 pixels.
                angle = (Math.PI / 2.) + Math.atan(slope);
            }

            // now calcualtes x and y offsets.
            int half_width_x = (int) (half_width * Math.cos(angle)); // double to int conversion
            int half_width_y = (int) (half_width * Math.sin(angle)); // double to int conversion

            // draw the polygon line. It is always four coordinates.
            graphics.fillPolygon(new int[] { x1 - half_width_x, x2 - half_width_x + 1, x2 + half_width_x + 1,

            x1 + half_width_x }, new int[] { y1 - half_width_y, y2 - half_width_y, y2 + half_width_y + 1,

            y1 + half_width_y + 1 }, 4); // 4 sets of points passed.
        }
    }

    /**
     * Represents an arrowhead which can be drawn to connect to the join line in the correct location.
     */
    private static class Arrowhead {
        private final int[] m_xOrigin;
        private final int[] m_yOrigin;

        private int[] m_x;
        private int[] m_y;

        private int m_xLoc = 0;
        private int m_yLoc = 0;

        /**
         * Constructs a new empty Arrowhead assuming the tip of the head is at 0,0 which corresponds to the known
         * caluclated join line location. End-points are read clockwise.
         */
        public Arrowhead(int[] xOrigin, int[] yOrigin) {
            assert (xOrigin.length == yOrigin.length);

            m_xOrigin = xOrigin;
            m_yOrigin = yOrigin;

            m_x = new int[xOrigin.length];
            m_y = new int[yOrigin.length];
        }

        /**
         * Moves the tip of the arrowhead to the given location.
         * 
         * @param x The x location of the tip.
         * @param y The y location of the tip.
         */
        public void update(int x, int y) {
            // Recomputes the vertices only when the tip moves.
            if (x != m_xLoc || y != m_yLoc) {
                m_xLoc = x;
                m_yLoc = y;

                recalculate();
            }
        }

        public void draw(Graphics graphics) {
            graphics.fillPolygon(m_x, m_y, m_x.length);
        }

        /**
         * Translates the template offsets to the tip location. The origin arrays are never
         * modified.
         */
        private void recalculate() {
            for (int i = 0; i < m_x.length; i++) {
                m_x[i] = m_xOrigin[i] + m_xLoc;
                m_y[i] = m_yOrigin[i] + m_yLoc;
            }
        }
    }
}
