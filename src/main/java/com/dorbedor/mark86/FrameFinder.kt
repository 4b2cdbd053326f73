/*
 * Finds the printed frame in a photographed sheet and turns it into paper-to-image homographies.
 * candidates downsamples the gray image and thresholds it against a local mean taken from an
 * integral image. It closes the mask with a dilate then erode, flood-fills its components, and
 * keeps those whose extreme corners form a large, hollow, paper-shaped quad whose edges lie on the
 * mask. orient then fits each surviving quad in all 8 corner orderings via solve and keeps the
 * ordering whose marker probes score best. homographies returns these results in candidate order,
 * and homography takes the first.
 */
package com.dorbedor.mark86

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Locates the printed frame's 4 corners in a photographed sheet and derives
 * paper -> image homographies from them, checked against the sheet's marker.
 */
object FrameFinder {

    private class Quad(val tl: DoubleArray, val tr: DoubleArray, val br: DoubleArray, val bl: DoubleArray)

    /** The best single homography, or null. */
    fun homography(g: Gray, sheet: AnswerSheet): DoubleArray? = homographies(g, sheet).firstOrNull()

    /**
     * Candidate homographies (paper -> image), best candidate first. Each maps the paper
     * frame rectangle onto a detected quad, in the orientation that best fits the marker.
     * Empty when the frame isn't found.
     */
    fun homographies(g: Gray, sheet: AnswerSheet): List<DoubleArray> =
        candidates(g, sheet).mapNotNull { orient(g, sheet, it) }

    /** Detect up to 8 candidate frame quads (TL, TR, BR, BL) in image space, best scored
     *  first. */
    private fun candidates(g: Gray, sheet: AnswerSheet): List<List<DoubleArray>> {
        // Without a frame rectangle there is nothing to match, so no candidates are produced;
        // orient reads frameRect as well.
        sheet.frameRect ?: return emptyList()
        // Analyse a downscaled luminance image whose longer side is at most SMALL_W.
        val scl = min(1.0, SMALL_W.toDouble() / max(g.w, g.h))
        // Example: a 4000x3000 photo gives scl = 0.25, w = 1000, h = 750 and sx = sy = 4.0. Images
        // whose long side is already at most 1000 keep scl = 1. coerceAtLeast keeps the grid at
        // least 1x1.
        val w = (g.w * scl).roundToInt().coerceAtLeast(1)
        val h = (g.h * scl).roundToInt().coerceAtLeast(1)
        val sx = g.w.toDouble() / w
        val sy = g.h.toDouble() / h
        val l = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Nearest-neighbour sampling; the clamps keep rounded source coordinates inside the
            // full image.
            l[y * w + x] = g.gray((x * sx).toInt().coerceIn(0, g.w - 1), (y * sy).toInt().coerceIn(0, g.h - 1))
        }
        // Integral image for the local mean.
        val integ = LongArray((w + 1) * (h + 1))
        // integ has an extra leading zero row and column, so each cell (y+1, x+1) holds the sum of
        // all pixels above and left of (x, y) inclusive. This lets meanAt subtract the strip
        // before index 0 without a branch.
        for (y in 0 until h) {
            var rowSum = 0L
            for (x in 0 until w) {
                rowSum += l[y * w + x].toLong()
                integ[(y + 1) * (w + 1) + (x + 1)] = integ[y * (w + 1) + (x + 1)] + rowSum
            }
        }
        // Light 3x3 box blur to suppress noise.
        val lb = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0; var c = 0
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until w && ny in 0 until h) { s += l[ny * w + nx]; c++ }
            }
            // c counts only in-bounds neighbours, so border pixels average fewer values (4 at a
            // corner, 6 on an edge) instead of treating the outside as black.
            lb[y * w + x] = s / c
        }
        // Dark = clearly darker than the local mean.
        val dark = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // A pixel is dark only when its blurred value is more than BIAS below the local mean.
            // For example, mean 200 needs lb < 182. Uniform regions therefore stay unset whatever
            // their brightness.
            dark[y * w + x] = lb[y * w + x] < meanAt(w, h, integ, x, y).toInt() - BIAS
        }
        // Dilate (5px) horizontally, then vertically.
        val thin = BooleanArray(w * h)
        // Dilating and then eroding with the same 5-wide window closes gaps of a few pixels in the
        // frame lines before components are labelled. The separable passes act together like a 5x5
        // square.
        for (y in 0 until h) for (x in 0 until w) {
            var hit = false
            for (d in -2..2) { if (x + d in 0 until w && dark[y * w + d + x]) { hit = true; break } }
            thin[y * w + x] = hit
        }
        val pm = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var hit = false
            for (d in -2..2) { if (y + d in 0 until h && thin[(y + d) * w + x]) { hit = true; break } }
            pm[y * w + x] = hit
        }
        // Erode (square 5px), horizontally then vertically.
        val er = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var allSet = true
            // Out-of-bounds neighbours count as unset, so erosion clears a 2px band along the
            // image border.
            for (d in -2..2) { if (x + d !in 0 until w || !pm[y * w + d + x]) { allSet = false; break } }
            er[y * w + x] = allSet
        }
        val erode = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var allSet = true
            for (d in -2..2) { if (y + d !in 0 until h || !er[(y + d) * w + x]) { allSet = false; break } }
            erode[y * w + x] = allSet
        }

        val aspect = sheet.paperHeight.toDouble() / sheet.paperWidth
        val visited = BooleanArray(w * h)
        val stack = IntArray(w * h)
        val cands = ArrayList<Pair<Double, List<DoubleArray>>>()
        // 4-connected flood fill over the closed mask; each seed not yet visited starts a new
        // component.
        for (seed in erode.indices) {
            if (!erode[seed] || visited[seed]) continue
            var sp = 0
            // Pixels are marked visited when pushed, so each enters the stack at most once and w*h
            // slots always suffice.
            stack[sp++] = seed; visited[seed] = true
            var size = 0
            var minX = w; var maxX = 0; var minY = h; var maxY = 0
            var tl = seed; var tr = seed; var br = seed; var bl = seed
            var minSum = Int.MAX_VALUE; var maxSum = Int.MIN_VALUE
            var maxDiff = Int.MIN_VALUE; var minDiff = Int.MAX_VALUE
            while (sp > 0) {
                val idx = stack[--sp]
                val x = idx % w; val y = idx / w
                size++
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                // The extreme corners come from the diagonals: TL minimises x+y, BR maximises it,
                // TR maximises x−y and BL minimises it. On ties the first pixel popped is kept.
                val s = x + y; val dgn = x - y
                if (s < minSum) { minSum = s; tl = idx }     // top-left
                if (s > maxSum) { maxSum = s; br = idx }     // bottom-right
                if (dgn > maxDiff) { maxDiff = dgn; tr = idx } // top-right
                if (dgn < minDiff) { minDiff = dgn; bl = idx } // bottom-left
                if (x > 0 && erode[idx - 1] && !visited[idx - 1]) { visited[idx - 1] = true; stack[sp++] = idx - 1 }
                if (x < w - 1 && erode[idx + 1] && !visited[idx + 1]) { visited[idx + 1] = true; stack[sp++] = idx + 1 }
                if (y > 0 && erode[idx - w] && !visited[idx - w]) { visited[idx - w] = true; stack[sp++] = idx - w }
                if (y < h - 1 && erode[idx + w] && !visited[idx + w]) { visited[idx + w] = true; stack[sp++] = idx + w }
            }
            // The 300-pixel threshold is counted in the downscaled grid, not in full-image pixels.
            if (size < 300) continue            // too small to be the frame
            val bw = (maxX - minX + 1); val bh = (maxY - minY + 1)
            // Reject components that are small relative to the image or whose aspect is far
            // from the paper's.
            if (bw < w * 0.2 || bh < h * 0.2) continue
            val bAspect = bh.toDouble() / bw
            // Example: paper aspect 1.414 accepts bounding boxes whose height/width lies between
            // about 0.78 and 2.62.
            if (bAspect < aspect * 0.55 || bAspect > aspect * 1.85) continue
            val cand = arrayOf(
                doubleArrayOf((tl % w).toDouble(), (tl / w).toDouble()),
                doubleArrayOf((tr % w).toDouble(), (tr / w).toDouble()),
                doubleArrayOf((br % w).toDouble(), (br / w).toDouble()),
                doubleArrayOf((bl % w).toDouble(), (bl / w).toDouble()),
            )
            // Reject non-rectangular blobs.
            val area = shoelace(cand)
            // For an upright rectangle the quad's area equals bw*bh. A blob whose four extremes
            // collapse toward a triangle or a line falls under half of that.
            if (area < bw * bh * 0.5) continue
            // Reject candidates whose interior is mostly covered by the mask.
            val innerMargin = max(3, (min(bw, bh) * 0.04).toInt())
            var innerDark = 0; var innerTotal = 0
            // The scan box is shrunk by innerMargin + 2 on each side. When the box is too thin the
            // ranges are empty and innerTotal stays 0, which skips the test.
            for (yy in (minY + innerMargin + 2)..(maxY - innerMargin - 2)) for (xx in (minX + innerMargin + 2)..(maxX - innerMargin - 2)) {
                if (yy !in 0 until h || xx !in 0 until w) continue
                innerTotal++; if (erode[yy * w + xx]) innerDark++
            }
            // A frame outline leaves its inside mostly unset, while a filled dark blob covers more
            // than 55% of it.
            if (innerTotal > 0 && innerDark.toDouble() / innerTotal > 0.55) continue
            // Every edge of the quad must run along the mask.
            val margin = max(3, (min(bw, bh) * 0.035).toInt())
            // The four calls check the top (TL→TR), bottom (BL→BR), left (TL→BL) and right (TR→BR)
            // edges; the weakest edge decides.
            val cover = minOf(
                edgeCover(margin, h, w, erode, cand[0], cand[1]),
                edgeCover(margin, h, w, erode, cand[3], cand[2]),
                edgeCover(margin, h, w, erode, cand[0], cand[3]),
                edgeCover(margin, h, w, erode, cand[1], cand[2]),
            )
            if (cover < 0.7) continue
            // Scoring by area*cover favours large quads whose weakest edge is still well supported
            // by the mask.
            cands.add(Pair(area * cover, cand.toList()))
        }
        if (cands.isEmpty()) return emptyList()
        val best = cands.sortedByDescending { it.first }.take(8)
        // Dividing by scl returns corners to full-resolution pixel coordinates; the order stays
        // TL, TR, BR, BL.
        return best.map { s -> s.second.map { doubleArrayOf(it[0] / scl, it[1] / scl) } }
    }

    /**
     * Caps the long side of the analysis grid.
     */
    private const val SMALL_W = 1000
    /**
     * Radius 15 gives a 31x31 window away from the borders.
     */
    private const val WINDOW_RADIUS = 15
    /**
     * Margin, in gray levels, by which a pixel must fall below its local mean to count as dark.
     */
    private const val BIAS = 18

    /**
     * Fraction of 40 sample points along p0 -> p1 that have a mask pixel within
     * ±margin cells.
     */
    private fun edgeCover(
        margin: Int,
        h: Int,
        w: Int,
        erode: BooleanArray,
        p0: DoubleArray,
        p1: DoubleArray,
    ): Double {
        var total = 0; var on = 0
        for (i in 1 until 41) {
            // t runs from 1/41 to 40/41, so the corner endpoints are never sampled. Each point
            // checks a (2·margin+1)-square, for example 7x7 when margin is 3.
            val t = i / 41.0
            val px = (p0[0] + (p1[0] - p0[0]) * t).roundToInt()
            val py = (p0[1] + (p1[1] - p0[1]) * t).roundToInt()
            total++
            val hit = (-margin..margin).any { dy ->
                val y = py + dy
                y in 0 until h && (-margin..margin).any { dx ->
                    val x = px + dx
                    x in 0 until w && erode[y * w + x]
                }
            }
            if (hit) on++
        }
        return if (total == 0) 0.0 else on.toDouble() / total
    }

    private fun shoelace(p: Array<DoubleArray>): Double {
        var a = 0.0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            // Sums cross products around the quad in the given order, which is TL, TR, BR, BL
            // here.
            a += p[i][0] * p[j][1] - p[j][0] * p[i][1]
        }
        return abs(a) / 2.0
    }

    /** Try both side mirrors × all 4 cyclic rotations of the candidate and keep the
     *  homography whose marker probes score best. Null when no score reaches 3.0. */
    private fun orient(g: Gray, sheet: AnswerSheet, quad: List<DoubleArray>): DoubleArray? {
        val fr = sheet.frameRect ?: return null
        // fr is read as left, top, right, bottom, giving paper corners in the same TL, TR, BR, BL
        // order as the candidate quads.
        val paper = listOf(
            doubleArrayOf(fr[0], fr[1]), doubleArrayOf(fr[2], fr[1]),
            doubleArrayOf(fr[2], fr[3]), doubleArrayOf(fr[0], fr[3]),
        )
        val marker = sheet.markers.getOrNull(0) ?: return null
        // half is a quarter of the marker size; with the default 80.0 the probes sit 20 units from
        // the marker centre.
        val ms = if (sheet.markerSize > 0) sheet.markerSize else 80.0
        val mcx = marker[0]; val mcy = marker[1]; val half = ms * 0.25
        // 4 axis probes around the marker centre plus 2 diagonal probes.
        val mpaper = listOf(
            doubleArrayOf(mcx - half, mcy), doubleArrayOf(mcx + half, mcy), // W, E
            doubleArrayOf(mcx, mcy - half), doubleArrayOf(mcx, mcy + half), // N, S
            doubleArrayOf(mcx - half, mcy - half), doubleArrayOf(mcx + half, mcy + half), // NW, SE
        )
        var best: DoubleArray? = null; var bestScore = -1.0
        for (mirror in 0..1) {
            val seq = if (mirror == 0) quad
                else listOf(quad[1], quad[0], quad[3], quad[2]) // swap TL/TR and BR/BL
            for (rot in 0 until 4) {
                // Cyclic rotation: rot = 1 gives [q1, q2, q3, q0], so paper TL maps to the quad's
                // second corner.
                val q = seq.subList(rot, 4) + seq.subList(0, rot)
                val h = solve(paper, q) ?: continue
                val img = mpaper.map { m -> mapPoint(h, m[0], m[1]) }
                var brightAxes = 0
                // Counts axis probes whose 3x3 mean is above 150.
                for (i in 0 until 4) if (sample(g, img[i][0], img[i][1]) > 150) brightAxes++
                val darkestDiagonal = minOf(sample(g, img[4][0], img[4][1]), sample(g, img[5][0], img[5][1]))
                // Up to 3 points for bright axis probes, 1 more when a diagonal probe is dark.
                val score = brightAxes / 4.0 * 3.0 + (if (darkestDiagonal < 120) 1.0 else 0.0)
                // Strict comparison keeps the earliest ordering on ties.
                if (score > bestScore) { bestScore = score; best = h }
            }
        }
        // Reaching 3.0 needs all four axis probes above 150, or three of them plus a diagonal
        // below 120 (2.25 + 1).
        return if (bestScore >= 3.0) best else null
    }

    /** Mean gray in the 3x3 neighborhood — robust to JPEG/sub-pixel noise. */
    private fun sample(g: Gray, x: Double, y: Double): Int {
        // Clamping to 1..w-2 keeps the 3x3 window inside the image. Off-image points, including
        // (-1, -1) from mapPoint, read near the border.
        val ix = x.roundToInt().coerceIn(1, g.w - 2); val iy = y.roundToInt().coerceIn(1, g.h - 2)
        var s = 0
        for (dy in -1..1) for (dx in -1..1) s += g.gray(ix + dx, iy + dy)
        return s / 9
    }

    private fun mapPoint(h: DoubleArray, x: Double, y: Double): DoubleArray {
        val wz = h[6] * x + h[7] * y + 1.0
        // A near-zero denominator maps to a point at infinity; (-1, -1) then sends it off-image.
        if (abs(wz) < 1e-9) return doubleArrayOf(-1.0, -1.0)
        return doubleArrayOf((h[0] * x + h[1] * y + h[2]) / wz, (h[3] * x + h[4] * y + h[5]) / wz)
    }

    /** Mean luminance of the window of radius WINDOW_RADIUS around (x, y), from the integral image. */
    private fun meanAt(w: Int, h: Int, integ: LongArray, x: Int, y: Int): Double {
        val x0 = max(0, x - WINDOW_RADIUS); val x1 = min(w - 1, x + WINDOW_RADIUS)
        val y0 = max(0, y - WINDOW_RADIUS); val y1 = min(h - 1, y + WINDOW_RADIUS)
        // Inclusion–exclusion on the integral image; the +1 offsets account for its padded zero
        // row and column.
        val s = integ[(y1 + 1) * (w + 1) + (x1 + 1)] - integ[y0 * (w + 1) + (x1 + 1)] -
            integ[(y1 + 1) * (w + 1) + x0] + integ[y0 * (w + 1) + x0]
        // The divisor is the clipped window area, for example 16x16 = 256 at (0, 0).
        return s.toDouble() / ((x1 - x0 + 1).toLong() * (y1 - y0 + 1))
    }

    /** Solve the 3x3 homography mapping `paper` -> `img` (8-dof, h9=1). */
    private fun solve(paper: List<DoubleArray>, img: List<DoubleArray>): DoubleArray? {
        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val X = paper[i][0]; val Y = paper[i][1]; val u = img[i][0]; val v = img[i][1]
            // Rearranging u = (h0X+h1Y+h2)/(h6X+h7Y+1), and likewise v, into linear rows in
            // h0..h7; the last column holds the right-hand side.
            a[2 * i] = doubleArrayOf(X, Y, 1.0, 0.0, 0.0, 0.0, -X * u, -Y * u, u)
            a[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, X, Y, 1.0, -X * v, -Y * v, v)
        }
        // Gauss-Jordan with partial pivoting.
        for (col in 0 until 8) {
            var piv = col
            for (r in col + 1 until 8) if (abs(a[r][col]) > abs(a[piv][col])) piv = r
            // A near-zero pivot means the corners are degenerate (duplicate or collinear), so null
            // is returned and orient skips that ordering.
            if (abs(a[piv][col]) < 1e-9) return null
            val tmp = a[col]; a[col] = a[piv]; a[piv] = tmp
            val d = a[col][col]
            for (c in col until 9) a[col][c] /= d
            for (r in 0 until 8) if (r != col) {
                val f = a[r][col]
                if (f != 0.0) for (c in col until 9) a[r][c] -= f * a[col][c]
            }
        }
        // After elimination column 8 holds h0..h7; mapPoint supplies the fixed ninth entry 1.
        return DoubleArray(8) { a[it][8] }
    }
}
