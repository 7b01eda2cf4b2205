// Stand-in for the recognition of the company's cloud service (see CloudService). It reads no
// characters; it finds the structure of each page: document regions are the bands of rows that
// hold dark pixels, tables are the ruled lines. It answers with minimal .docx/.xlsx files (empty
// paragraphs and cells, built with java.util.zip) and the layout files the app keeps for editing.
// PDF pages are rendered with PDFBox.
package com.welravex.cloud;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Recognizer {
    /** The recognition calls and the word their reply codes carry: ok_WORD, err_WORD_exceedmax. */
    static final Map<String, String> KINDS = new HashMap<>();
    static {
        KINDS.put("detecttable", "reqocrtb");
        KINDS.put("detectlayout", "reqlayout");
        KINDS.put("detectpdftable", "reqocrpdftb");
        KINDS.put("detectpdfdoc", "reqpdflayout");
        KINDS.put("redetecttable", "reocrtblayout");
        KINDS.put("redetectlayout", "reocrdoclayout");
        KINDS.put("redetectpdftable", "reocrpdftb");
        KINDS.put("redetectpdfdoc", "reocrpdfdoc");
    }
    private static final String[] KIND_NAMES = {"text", "figure", "table"};
    private static final String[] KIND_KEYS = {"txtblocks", "imgblocks", "tbblocks"};
    private static final int TEXT = 0, FIGURE = 1, TABLE = 2;

    private Recognizer() {
    }

    static JSONObject run(String api, JSONObject req) throws IOException, JSONException {
        JSONObject reply = new JSONObject();
        List<Table> tables = new ArrayList<>();
        List<List<Region>> pages = new ArrayList<>();
        JSONArray layouts = new JSONArray();
        if (api.startsWith("detect")) {
            List<Page> images = api.contains("pdf") ? pdfPages(req.getString("pdf"), req.getInt("dpi"))
                    : Collections.singletonList(Page.read(req.getString("image")));
            for (Page page : images) {
                if (api.contains("table")) {
                    int[] content = page.bounds(new int[]{0, 0, page.w, page.h});
                    Table table = Table.find(page, content == null ? new int[]{0, 0, page.w, page.h} : content);
                    tables.add(table);
                    JSONObject detection = new JSONObject().put("Cells", table.cellsJson());
                    layouts.put(new JSONObject().put("TableDetections", new JSONArray().put(detection)));
                } else {
                    List<Region> regions = page.regions();
                    pages.add(regions);
                    layouts.put(Base64.getEncoder().encodeToString(layoutJson(regions).getBytes(StandardCharsets.UTF_8)));
                }
            }
            reply.put(api.contains("table") ? "TableDetections" : "Layout", layouts);
        } else if (api.equals("redetecttable")) {
            tables.addAll(readTables(req.getString("layout")));
        } else if (api.equals("redetectpdftable")) {
            JSONArray paths = req.getJSONArray("layouts");
            for (int i = 0; i < paths.length(); i++) {
                tables.addAll(readTables(paths.getString(i)));
            }
        } else if (api.equals("redetectlayout")) {
            pages.add(readRegions(req.getString("layout"), Page.read(req.getString("image"))));
        } else {
            // each page's image lies beside its layout; else page i of the PDF is layout i's page
            JSONArray paths = req.getJSONArray("layouts");
            List<Page> pdf = null;
            for (int i = 0; i < paths.length(); i++) {
                File image = new File(paths.getString(i).replaceFirst("\\.doclayout$", ".jpg"));
                if (!image.exists() && pdf == null) {
                    pdf = pdfPages(req.getString("pdf"), req.getInt("dpi"));
                }
                Page page = image.exists() ? Page.read(image.getPath()) : i < pdf.size() ? pdf.get(i) : null;
                pages.add(readRegions(paths.getString(i), page));
            }
        }
        byte[] data = api.contains("table") ? xlsx(tables) : docx(pages);
        return reply.put("Data", Base64.getEncoder().encodeToString(data));
    }

    /** Each page at the device's density (dpi), fitted into 1440 x 1440 as the app's page images are. */
    private static List<Page> pdfPages(String path, int dpi) throws IOException {
        List<Page> pages = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDRectangle box = document.getPage(i).getCropBox();
                float scale = dpi / 72f;
                scale *= Math.min(1f, 1440 / Math.max(box.getWidth() * scale, box.getHeight() * scale));
                pages.add(new Page(renderer.renderImage(i, scale)));
            }
        }
        return pages;
    }

    /** The grids of a .tblayout: its edited lines ("tableextras") if any, else its detected cells. */
    private static List<Table> readTables(String path) throws IOException, JSONException {
        JSONObject layout = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        List<Table> tables = new ArrayList<>();
        JSONArray grids = layout.optJSONArray("tableextras");
        for (int i = 0; grids != null && i < grids.length(); i++) {
            Table table = Table.fromLines(grids.getJSONObject(i));
            if (table != null) {
                tables.add(table);
            }
        }
        JSONArray detections = layout.optJSONArray("TableDetections");
        for (int i = 0; tables.isEmpty() && detections != null && i < detections.length(); i++) {
            tables.add(Table.fromCells(detections.getJSONObject(i).getJSONArray("Cells")));
        }
        return tables;
    }

    /** The regions of a .doclayout (Base64 of JSON); a table region's grid is found on the page. */
    private static List<Region> readRegions(String path, Page page) throws IOException, JSONException {
        byte[] text = Files.readAllBytes(new File(path).toPath());
        JSONObject layout = new JSONObject(new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8));
        List<Region> regions = new ArrayList<>();
        for (int kind = TEXT; kind <= TABLE; kind++) {
            JSONArray blocks = layout.optJSONArray(KIND_KEYS[kind]);
            for (int i = 0; blocks != null && i < blocks.length(); i++) {
                JSONObject at = blocks.getJSONObject(i).getJSONObject("layout_location");
                int left = at.getInt("left"), top = at.getInt("top");
                int[] rect = {left, top, left + at.getInt("width"), top + at.getInt("height")};
                Region region = new Region(kind, rect);
                if (kind == TABLE) {
                    region.table = page != null ? Table.find(page, rect)
                            : new Table(new int[]{rect[0], rect[2]}, new int[]{rect[1], rect[3]}, (v, line, across) -> true);
                }
                regions.add(region);
            }
        }
        regions.sort(Comparator.comparingInt((Region r) -> r.rect[1]).thenComparingInt(r -> r.rect[0]));
        return regions;
    }

    private static String layoutJson(List<Region> regions) throws JSONException {
        JSONObject layout = new JSONObject();
        for (String key : KIND_KEYS) {
            layout.put(key, new JSONArray());
        }
        for (Region region : regions) {
            int[] r = region.rect;
            JSONObject at = new JSONObject().put("left", r[0]).put("top", r[1]).put("width", r[2] - r[0]).put("height", r[3] - r[1]);
            layout.getJSONArray(KIND_KEYS[region.kind]).put(new JSONObject().put("layout", KIND_NAMES[region.kind]).put("layout_location", at));
        }
        return layout.toString();
    }

    /** One empty paragraph per text or figure region, an empty table per table region. */
    private static byte[] docx(List<List<Region>> pages) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            if (p > 0) {
                body.append("<w:p><w:r><w:br w:type=\"page\"/></w:r></w:p>");
            }
            for (Region region : pages.get(p)) {
                Table table = region.table;
                if (region.kind != TABLE) {
                    body.append("<w:p/>");
                    continue;
                }
                body.append("<w:tbl><w:tblPr><w:tblBorders>");
                for (String side : new String[]{"top", "left", "bottom", "right", "insideH", "insideV"}) {
                    body.append("<w:").append(side).append(" w:val=\"single\" w:sz=\"4\"/>");
                }
                body.append("</w:tblBorders></w:tblPr><w:tblGrid>");
                for (int c = 0; c < table.cols; c++) {
                    body.append("<w:gridCol/>");
                }
                body.append("</w:tblGrid>");
                for (int r = 0; r < table.rows; r++) {
                    body.append("<w:tr>");
                    for (int c = 0; c < table.cols; c++) {
                        body.append("<w:tc><w:p/></w:tc>");
                    }
                    body.append("</w:tr>");
                }
                body.append("</w:tbl><w:p/>");
            }
        }
        String document = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                + body + "</w:body></w:document>";
        return zip("<Override PartName=\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/>",
                "word/document.xml", "word/document.xml", document);
    }

    /** One sheet per table: its rows and columns of empty cells, spanning cells merged. */
    private static byte[] xlsx(List<Table> tables) throws IOException {
        if (tables.isEmpty()) {
            tables.add(new Table(new int[]{0, 1}, new int[]{0, 1}, (v, line, across) -> true));
        }
        String ns = "http://schemas.openxmlformats.org/";
        StringBuilder types = new StringBuilder("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>");
        StringBuilder book = new StringBuilder("<workbook xmlns=\"" + ns + "spreadsheetml/2006/main\" xmlns:r=\"" + ns + "officeDocument/2006/relationships\"><sheets>");
        StringBuilder rels = new StringBuilder("<Relationships xmlns=\"" + ns + "package/2006/relationships\">");
        List<String> parts = new ArrayList<>();
        for (int i = 1; i <= tables.size(); i++) {
            Table table = tables.get(i - 1);
            types.append("<Override PartName=\"/xl/worksheets/sheet").append(i).append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
            book.append("<sheet name=\"Sheet").append(i).append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
            rels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(ns)
                    .append("officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
            StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"" + ns + "spreadsheetml/2006/main\"><dimension ref=\"A1:")
                    .append(cellName(table.cols - 1, table.rows - 1)).append("\"/><sheetData>");
            for (int r = 0; r < table.rows; r++) {
                sheet.append("<row r=\"").append(r + 1).append("\">");
                for (int c = 0; c < table.cols; c++) {
                    sheet.append("<c r=\"").append(cellName(c, r)).append("\"/>");
                }
                sheet.append("</row>");
            }
            sheet.append("</sheetData>");
            StringBuilder merges = new StringBuilder();
            int count = 0;
            for (int[] cell : table.cells) {
                if (cell[2] - cell[0] > 1 || cell[3] - cell[1] > 1) {
                    merges.append("<mergeCell ref=\"").append(cellName(cell[0], cell[1])).append(':')
                            .append(cellName(cell[2] - 1, cell[3] - 1)).append("\"/>");
                    count++;
                }
            }
            if (count > 0) {
                sheet.append("<mergeCells count=\"").append(count).append("\">").append(merges).append("</mergeCells>");
            }
            parts.add("xl/worksheets/sheet" + i + ".xml");
            parts.add(sheet.append("</worksheet>").toString());
        }
        parts.add("xl/_rels/workbook.xml.rels");
        parts.add(rels.append("</Relationships>").toString());
        parts.add("xl/workbook.xml");
        parts.add(book.append("</sheets></workbook>").toString());
        return zip(types.toString(), "xl/workbook.xml", parts.toArray(new String[0]));
    }

    private static String cellName(int col, int row) {
        String letters = "";
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters = (char) ('A' + (c - 1) % 26) + letters;
        }
        return letters + (row + 1);
    }

    /** An Office package: its content types, the relation to its main part, its parts (name, text, ...). */
    private static byte[] zip(String overrides, String main, String... namesAndTexts) throws IOException {
        String ns = "http://schemas.openxmlformats.org/";
        String types = "<Types xmlns=\"" + ns + "package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>" + overrides + "</Types>";
        String rels = "<Relationships xmlns=\"" + ns + "package/2006/relationships\"><Relationship Id=\"rId1\" Type=\""
                + ns + "officeDocument/2006/relationships/officeDocument\" Target=\"" + main + "\"/></Relationships>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String> parts = new ArrayList<>(Arrays.asList("[Content_Types].xml", types, "_rels/.rels", rels));
            parts.addAll(Arrays.asList(namesAndTexts));
            for (int i = 0; i < parts.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(parts.get(i)));
                zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + parts.get(i + 1)).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A page as counts of its dark pixels (luminance under 128): sum[y][x] counts those above-left. */
    static final class Page {
        final int w, h;
        private final int[] sum;

        Page(BufferedImage image) {
            w = image.getWidth();
            h = image.getHeight();
            sum = new int[(w + 1) * (h + 1)];
            for (int y = 0; y < h; y++) {
                int row = 0;
                for (int x = 0; x < w; x++) {
                    int rgb = image.getRGB(x, y);
                    int luminance = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
                    if (rgb >>> 24 >= 128 && luminance < 128) {
                        row++;
                    }
                    sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
                }
            }
        }

        static Page read(String path) throws IOException {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                throw new IOException("not an image: " + path);
            }
            return new Page(image);
        }

        /** Dark pixels in [x0, x1) x [y0, y1), clipped to the page. */
        int count(int x0, int y0, int x1, int y1) {
            x0 = Math.max(0, Math.min(w, x0));
            x1 = Math.max(x0, Math.min(w, x1));
            y0 = Math.max(0, Math.min(h, y0));
            y1 = Math.max(y0, Math.min(h, y1));
            return sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
        }

        /** Bounds {left, top, right, bottom} of the dark pixels in r, null when there are none. */
        int[] bounds(int[] r) {
            int left = r[0], top = r[1], right = r[2], bottom = r[3];
            while (top < bottom && count(left, top, right, top + 1) == 0) top++;
            while (bottom > top && count(left, bottom - 1, right, bottom) == 0) bottom--;
            while (left < right && count(left, top, left + 1, bottom) == 0) left++;
            while (right > left && count(right - 1, top, right, bottom) == 0) right--;
            return top < bottom ? new int[]{left, top, right, bottom} : null;
        }

        /**
         * Bands of rows holding dark pixels, joined across gaps under 1% of the page height. A band
         * with ruled lines both ways is a table, one over 40% dark a figure, any other text.
         */
        List<Region> regions() {
            List<Region> regions = new ArrayList<>();
            int gap = Math.max(2, h / 100), top = -1, last = -1;
            for (int y = 0; y <= h; y++) {
                if (y < h && count(0, y, w, y + 1) > 0) {
                    if (top < 0) {
                        top = y;
                    }
                    last = y;
                } else if (top >= 0 && (y == h || y - last > gap)) {
                    int[] r = bounds(new int[]{0, top, w, last + 1});
                    Table table = Table.find(this, r);
                    int area = (r[2] - r[0]) * (r[3] - r[1]);
                    Region region = new Region(table.ruled ? TABLE : count(r[0], r[1], r[2], r[3]) > 0.4 * area ? FIGURE : TEXT, r);
                    region.table = table;
                    regions.add(region);
                    top = -1;
                }
            }
            return regions;
        }
    }

    static final class Region {
        final int kind;
        final int[] rect;
        Table table;

        Region(int kind, int[] rect) {
            this.kind = kind;
            this.rect = rect;
        }
    }

    interface Walls {
        /** Whether the grid line (vertical or not) numbered line separates the cells of row or column across. */
        boolean at(boolean vertical, int line, int across);
    }

    /** A grid: xs and ys are its line positions; cells are {col, row, end col, end row} (ends exclusive). */
    static final class Table {
        int cols, rows;
        int[] xs, ys;
        boolean ruled;
        final List<int[]> cells = new ArrayList<>();

        private Table() {
        }

        /** The cells between the lines, each joined to its neighbours across missing lines. */
        Table(int[] xs, int[] ys, Walls walls) {
            this.xs = xs;
            this.ys = ys;
            cols = xs.length - 1;
            rows = ys.length - 1;
            boolean[][] used = new boolean[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (used[r][c]) {
                        continue;
                    }
                    int endCol = c + 1, endRow = r + 1;
                    while (endCol < cols && !used[r][endCol] && !walls.at(true, endCol, r)) endCol++;
                    rows:
                    for (; endRow < rows; endRow++) {
                        for (int k = c; k < endCol; k++) {
                            if (used[endRow][k] || walls.at(false, endRow, k)) break rows;
                        }
                    }
                    for (int i = r; i < endRow; i++) {
                        for (int k = c; k < endCol; k++) used[i][k] = true;
                    }
                    cells.add(new int[]{c, r, endCol, endRow});
                }
            }
        }

        /**
         * The grid of ruled lines in r: rows where dark pixels cover 60% of r's width; with two or
         * more, the table lies between the first and the last, and its columns are where dark
         * pixels cover 60% of its height. The table's edges count as lines.
         */
        static Table find(Page page, int[] r) {
            List<Integer> horizontal = ruled(page, r, false), vertical = new ArrayList<>();
            if (horizontal.size() >= 2) {
                r = page.bounds(new int[]{r[0], horizontal.get(0), r[2], horizontal.get(horizontal.size() - 1) + 1});
                vertical = ruled(page, r, true);
            }
            int[] xs = withEdges(vertical, r[0], r[2]), ys = withEdges(horizontal, r[1], r[3]);
            Table table = new Table(xs, ys, (v, line, across) -> v ? wall(page, true, xs[line], ys[across], ys[across + 1])
                    : wall(page, false, ys[line], xs[across], xs[across + 1]));
            table.ruled = horizontal.size() >= 2 && vertical.size() >= 2;
            return table;
        }

        private static List<Integer> ruled(Page page, int[] r, boolean vertical) {
            List<Integer> lines = new ArrayList<>();
            int from = vertical ? r[0] : r[1], to = vertical ? r[2] : r[3], start = -1;
            double span = 0.6 * (vertical ? r[3] - r[1] : r[2] - r[0]);
            for (int i = from; i <= to; i++) {
                boolean line = i < to && (vertical ? page.count(i, r[1], i + 1, r[3]) : page.count(r[0], i, r[2], i + 1)) >= span;
                if (line && start < 0) {
                    start = i;
                } else if (!line && start >= 0) {
                    lines.add((start + i - 1) / 2);
                    start = -1;
                }
            }
            return lines;
        }

        private static int[] withEdges(List<Integer> lines, int low, int high) {
            List<Integer> all = new ArrayList<>(lines);
            if (all.isEmpty() || all.get(0) > low + 4) all.add(0, low);
            if (all.size() == 1 || all.get(all.size() - 1) < high - 5) all.add(high);
            int[] positions = new int[all.size()];
            for (int i = 0; i < positions.length; i++) positions[i] = all.get(i);
            return positions;
        }

        /** Whether dark pixels lie within 2 pixels of the line at, along 60% of from..to. */
        private static boolean wall(Page page, boolean vertical, int at, int from, int to) {
            int hits = 0;
            for (int i = from + 1; i < to; i++) {
                if ((vertical ? page.count(at - 2, i, at + 3, i + 1) : page.count(i, at - 2, i + 1, at + 3)) > 0) hits++;
            }
            return hits >= 0.6 * (to - from - 1);
        }

        /** The grid of an edited table: {"horlines":[[sx,sy,ex,ey,...],...], "verlines":[...]}; null without one. */
        static Table fromLines(JSONObject grid) throws JSONException {
            double[][] hor = lines(grid.getJSONArray("horlines"), 1), ver = lines(grid.getJSONArray("verlines"), 0);
            if (hor.length < 2 || ver.length < 2) {
                return null;
            }
            int[] xs = new int[ver.length], ys = new int[hor.length];
            for (int i = 0; i < xs.length; i++) xs[i] = (int) ver[i][0];
            for (int i = 0; i < ys.length; i++) ys[i] = (int) hor[i][1];
            return new Table(xs, ys, (v, line, across) -> {
                double[] segments = v ? ver[line] : hor[line];
                double middle = v ? (ys[across] + ys[across + 1]) / 2.0 : (xs[across] + xs[across + 1]) / 2.0;
                for (int k = 0; k + 3 < segments.length; k += 4) {
                    double a = segments[k + (v ? 1 : 0)], b = segments[k + (v ? 3 : 2)];
                    if (Math.min(a, b) <= middle && middle <= Math.max(a, b)) return true;
                }
                return false;
            });
        }

        /** The lines' flattened segments, sorted by the coordinate at index by (0 x, 1 y). */
        private static double[][] lines(JSONArray array, int by) throws JSONException {
            double[][] lines = new double[array.length()][];
            for (int i = 0; i < lines.length; i++) {
                JSONArray line = array.getJSONArray(i);
                lines[i] = new double[line.length()];
                for (int k = 0; k < line.length(); k++) lines[i][k] = line.getDouble(k);
            }
            Arrays.sort(lines, Comparator.comparingDouble(line -> line.length > by ? line[by] : 0));
            return lines;
        }

        /** The grid of detected cells: [{"ColTl","RowTl","ColBr","RowBr",...}]. */
        static Table fromCells(JSONArray array) throws JSONException {
            Table table = new Table();
            for (int i = 0; i < array.length(); i++) {
                JSONObject cell = array.getJSONObject(i);
                int[] c = {cell.getInt("ColTl"), cell.getInt("RowTl"), cell.getInt("ColBr"), cell.getInt("RowBr")};
                table.cells.add(c);
                table.cols = Math.max(table.cols, c[2]);
                table.rows = Math.max(table.rows, c[3]);
            }
            return table;
        }

        /** The cells as the app's .tblayout keeps them, Text empty, Polygon clockwise from top-left. */
        JSONArray cellsJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (int[] c : cells) {
                JSONArray polygon = new JSONArray();
                int[][] corners = {{c[0], c[1]}, {c[2], c[1]}, {c[2], c[3]}, {c[0], c[3]}};
                for (int[] p : corners) {
                    polygon.put(new JSONObject().put("X", xs[p[0]]).put("Y", ys[p[1]]));
                }
                array.put(new JSONObject().put("ColTl", c[0]).put("RowTl", c[1]).put("ColBr", c[2]).put("RowBr", c[3])
                        .put("Text", "").put("Type", "body").put("Polygon", polygon));
            }
            return array;
        }
    }
}
