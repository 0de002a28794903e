/*
 * Tests WeightedEdge.init and WeightedEdge.update on small closed meshes: a perturbed icosahedron,
 * an open pyramid, a tetrahedron and two glued octahedra. Helpers compute signed tetrahedron
 * volumes, face membership and edge lookup, and capture standard output around init. The checks
 * cover the edge count and target costs after init, and the warning text. For update they cover
 * one contraction per call, the entries each call adds to SplitOperations, preserved volume and
 * Euler characteristic, and cases where no edge or a chosen edge must be refused.
 */
package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import plugins.adufour.activemeshes.mesh.Face;
import plugins.adufour.activemeshes.mesh.Mesh;
import plugins.adufour.activemeshes.mesh.Vertex;

public class WeightedEdgeTest {

	/**
	 * initOutput captures standard output, so the tests look for this text in what init prints.
	 */
	private static final String WARNING = ">>> Warning : Processing non zero-genus mesh <<<";

	/** The example's icosahedron with each vertex moved a little, so that no two edges cost the same. */
	private static Mesh irregularIcosahedron() {
		Mesh Mp = ContractionExample.icosahedron();
		for (int i = 0; i < Mp.vertices.size(); i++) {
			Point3d P = Mp.vertices.get(i).position;
			// The offsets are at most 0.05 and use a different phase per index; vertex 0 moves by
			// (0.05·sin 1, 0.05·cos 0, 0) ≈ (0.042, 0.05, 0). The position is changed in place.
			P.set(P.x + 0.05 * Math.sin(i + 1.0), P.y + 0.05 * Math.cos(2.0 * i), P.z + 0.05 * Math.sin(3.0 * i));
		}
		return Mp;
	}

	/** det[P1 − T, P2 − T, P3 − T] / 6: the signed volume of the tetrahedron that face F forms with T. */
	private static double volume(Mesh Mp, Face F, Point3d T) {
		Point3d P1 = Mp.vertices.get(F.v1).position;
		Point3d P2 = Mp.vertices.get(F.v2).position;
		Point3d P3 = Mp.vertices.get(F.v3).position;
		// Matrix3d takes its values row by row, so the columns are P1 − T, P2 − T and P3 − T.
		return new Matrix3d(P1.x - T.x, P2.x - T.x, P3.x - T.x, P1.y - T.y, P2.y - T.y, P3.y - T.y, P1.z - T.z,
				P2.z - T.z, P3.z - T.z).determinant() / 6.0;
	}

	/**
	 * On a closed mesh, the signed volumes of the faces against the origin add up to the enclosed
	 * volume. Dead faces stay in the list, so they are skipped.
	 */
	private static double enclosedVolume(Mesh Mp, SplitOperations Op) {
		double volume = 0.0;
		for (int k = 0; k < Mp.faces.size(); k++) {
			if (!Op.deadFaces.contains(k))
				volume += volume(Mp, Mp.faces.get(k), new Point3d());
		}
		return volume;
	}

	/**
	 * True when v is any of the three corners of F.
	 */
	private static boolean names(Face F, int v) {
		return F.v1.intValue() == v || F.v2.intValue() == v || F.v3.intValue() == v;
	}

	/**
	 * The recorded face and coordinates must place the old position P where the flattened ring
	 * does: the weighted corners differ from P only along the ring's mean normal nMean.
	 */
	private static void assertLocates(Mesh Mp, int face, Vector3d w, Point3d P, Vector3d nMean) {
		Face F = Mp.faces.get(face);
		// Positive weights that sum to one put the point strictly inside the face.
		assertEquals(1.0, w.x + w.y + w.z, 1e-9);
		assertTrue(w.x > 0 && w.y > 0 && w.z > 0);
		Vector3d d = new Vector3d();
		// d starts at zero, and scaleAdd(s, p, d) sets d to s·p + d, so these three calls add up
		// the weighted corners.
		d.scaleAdd(w.x, Mp.vertices.get(F.v1).position, d);
		d.scaleAdd(w.y, Mp.vertices.get(F.v2).position, d);
		d.scaleAdd(w.z, Mp.vertices.get(F.v3).position, d);
		d.sub(P);
		Vector3d off = new Vector3d();
		// The cross product is zero only when d is parallel to nMean. For example, d = (0, 0, 0.3)
		// with nMean = (0, 0, 5) passes.
		off.cross(d, nMean);
		assertEquals(0.0, off.length(), 1e-9);
	}

	/** The fallback's fixed coordinates, with 0.8 on the corner of the recorded face that is v. */
	private static void assertFallback(Mesh Mp, int face, Vector3d w, int v) {
		Face F = Mp.faces.get(face);
		// The comparison is exact. 0.8² + 2·0.18 = 1, so the squares of the three coordinates sum
		// to one.
		assertEquals(F.v1.intValue() == v ? 0.8 : Math.sqrt(0.18), w.x, 0.0);
		assertEquals(F.v2.intValue() == v ? 0.8 : Math.sqrt(0.18), w.y, 0.0);
		assertEquals(F.v3.intValue() == v ? 0.8 : Math.sqrt(0.18), w.z, 0.0);
	}

	/**
	 * Matches either orientation and skips contracted (null) edges. Returns −1 when no live edge
	 * joins a and b.
	 */
	private static int edgeIndex(WeightedEdge WE, int a, int b) {
		for (int i = 0; i < WE.edges.size(); i++) {
			Edge e = WE.edges.get(i);
			if (e != null && ((e.v1 == a && e.v2 == b) || (e.v1 == b && e.v2 == a)))
				return i;
		}
		return -1;
	}

	private static String initOutput(Mesh Mp) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// With autoflush on, every println reaches the buffer. The finally block restores
		// System.out even if init throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			new WeightedEdge().init(Mp);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void initListsEachEdgeOnceAndCostsItsVolumePreservingTarget() {
		Mesh Mp = irregularIcosahedron();
		WeightedEdge WE = new WeightedEdge();
		WE.init(Mp);
		// For a closed genus-0 mesh, E = V + F − 2, here 12 + 20 − 2 = 30.
		assertEquals(Mp.vertices.size() + Mp.faces.size() - 2, WE.edges.size());
		for (int i = 0; i < WE.edges.size(); i++) {
			Edge e = WE.edges.get(i);
			// The first match must be at i itself, so no edge is listed twice in either
			// orientation.
			assertEquals(i, edgeIndex(WE, e.v1, e.v2));
			Vertex T = WE.targets.get(i);
			assertNotNull(T);
			double signedSum = 0.0;
			double squaredSum = 0.0;
			for (int k = 0; k < Mp.faces.size(); k++) {
				Face F = Mp.faces.get(k);
				// The faces touching either endpoint are the ones whose volume moves when the edge
				// collapses to T.
				if (names(F, e.v1) || names(F, e.v2)) {
					double v = volume(Mp, F, T.position);
					signedSum += v;
					squaredSum += v * v;
				}
			}
			// A zero sum means moving the endpoints to T keeps the enclosed volume. The weight
			// must be the sum of squared volumes.
			assertEquals(0.0, signedSum, 1e-9);
			assertEquals(squaredSum, WE.weights.get(i), 1e-9);
		}
	}

	@Test
	public void initWarnsOnlyWhenTheMeshIsNotClosedGenusZero() {
		// The four sides have no base, so the mesh is open and init is expected to warn. The
		// icosahedron must print nothing at all.
		Mesh pyramid = new Mesh();
		double[][] corners = { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 1, 0 }, { 0, 1, 0 }, { 0.5, 0.5, 1 } };
		for (int i = 0; i < corners.length; i++)
			pyramid.vertices.add(new Vertex(new Point3d(corners[i])));
		for (int i = 0; i < 4; i++)
			pyramid.faces.add(new Face(i, (i + 1) % 4, 4));
		assertTrue(initOutput(pyramid).contains(WARNING));
		assertEquals("", initOutput(irregularIcosahedron()));
	}

	@Test
	public void updateContractsOneEdgeAtATimeAndRecordsIt() {
		Mesh Mp = irregularIcosahedron();
		WeightedEdge WE = new WeightedEdge();
		WE.init(Mp);
		SplitOperations Op = new SplitOperations();
		double volumeBefore = enclosedVolume(Mp, Op);
		// update replaces vertices rather than moving them, so these keep the first positions
		ArrayList<Vertex> before = new ArrayList<Vertex>(Mp.vertices);
		// Eight contractions take the 12 vertices down to the example's four.
		for (int n = 0; n < 8; n++) {
			int deadBefore = Op.deadFaces.size();
			WE.update(Mp, Op);
			assertEquals(n + 1, Op.nbOperations);
			ArrayList<?>[] records = { Op.vAlist, Op.vBlist, Op.vAfaceList, Op.vAparamList, Op.vBfaceList,
					Op.vBparamList, Op.fupdatePos, Op.fupdateList };
			for (int r = 0; r < records.length; r++)
				assertEquals(n + 1, records[r].size());
			int vA = Op.vAlist.get(n);
			int vB = Op.vBlist.get(n);
			// The lower index survives and the higher one becomes null.
			assertTrue(vA < vB);
			assertNull(Mp.vertices.get(vB));
			assertNotNull(Mp.vertices.get(vA));
			// Each contraction kills exactly the two faces that share the edge.
			assertEquals(deadBefore + 2, Op.deadFaces.size());
			int liveFaces = 0;
			Vector3d nMean = new Vector3d();
			for (int k = 0; k < Mp.faces.size(); k++) {
				Face F = Mp.faces.get(k);
				if (!Op.deadFaces.contains(k)) {
					liveFaces++;
					assertFalse(names(F, vB));
					// The cross products are not normalised, so larger ring faces weigh more in
					// nMean.
					if (names(F, vA)) {
						Vector3d AB = new Vector3d();
						Vector3d AC = new Vector3d();
						Vector3d normal = new Vector3d();
						AB.sub(Mp.vertices.get(F.v2).position, Mp.vertices.get(F.v1).position);
						AC.sub(Mp.vertices.get(F.v3).position, Mp.vertices.get(F.v1).position);
						normal.cross(AB, AC);
						nMean.add(normal);
					}
				}
			}
			// On the first contraction both old positions project inside a ring face, and the
			// target keeps the enclosed volume.
			if (n == 0) {
				assertEquals(volumeBefore, enclosedVolume(Mp, Op), 1e-9);
				assertLocates(Mp, Op.vAfaceList.get(0), Op.vAparamList.get(0), before.get(vA).position, nMean);
				assertLocates(Mp, Op.vBfaceList.get(0), Op.vBparamList.get(0), before.get(vB).position, nMean);
			}
			// The seventh old vA projects into no ring face and the eighth old vB into two, so the
			// fallback places each near the merged vertex.
			if (n == 6)
				assertFallback(Mp, Op.vAfaceList.get(n), Op.vAparamList.get(n), vA);
			if (n == 7)
				assertFallback(Mp, Op.vBfaceList.get(n), Op.vBparamList.get(n), vA);
			// Every rewritten face must equal its recorded old form with vB replaced by vA.
			for (int j = 0; j < Op.fupdatePos.get(n).size(); j++) {
				Face old = Op.fupdateList.get(n).get(j);
				Face now = Mp.faces.get(Op.fupdatePos.get(n).get(j));
				assertTrue(names(old, vB));
				assertEquals(old.v1.intValue() == vB ? vA : old.v1.intValue(), now.v1.intValue());
				assertEquals(old.v2.intValue() == vB ? vA : old.v2.intValue(), now.v2.intValue());
				assertEquals(old.v3.intValue() == vB ? vA : old.v3.intValue(), now.v3.intValue());
			}
			int liveVertices = 0;
			for (int i = 0; i < Mp.vertices.size(); i++) {
				if (Mp.vertices.get(i) != null)
					liveVertices++;
			}
			int liveEdges = 0;
			for (int i = 0; i < WE.edges.size(); i++) {
				if (WE.edges.get(i) != null)
					liveEdges++;
			}
			// After n + 1 contractions, 12 − (n + 1) = 11 − n vertices remain.
			assertEquals(11 - n, liveVertices);
			// The Euler characteristic must stay 2. After the first contraction it is 11 − 27 +
			// 18.
			assertEquals(2, liveVertices - liveEdges + liveFaces);
		}
	}

	@Test
	public void updateContractsNothingWhenNoEdgePassesTheChecks() {
		// On a tetrahedron each edge's opposite vertices lie in only three faces, so the degree
		// check turns every edge down.
		Mesh Mp = new Mesh();
		// The tetrahedron has 4 vertices, 6 edges and 4 faces.
		double[][] corners = { { 0, 0, 0 }, { 2, 0, 0 }, { 0, 3, 0 }, { 0.5, 0.7, 1.3 } };
		for (int i = 0; i < corners.length; i++)
			Mp.vertices.add(new Vertex(new Point3d(corners[i])));
		int[][] faces = { { 0, 1, 2 }, { 0, 3, 1 }, { 0, 2, 3 }, { 1, 3, 2 } };
		for (int i = 0; i < faces.length; i++)
			Mp.faces.add(new Face(faces[i][0], faces[i][1], faces[i][2]));
		WeightedEdge WE = new WeightedEdge();
		WE.init(Mp);
		SplitOperations Op = new SplitOperations();
		WE.update(Mp, Op);
		// The test expects nothing recorded and no vertex or edge removed.
		assertEquals(0, Op.nbOperations);
		assertTrue(Op.deadFaces.isEmpty() && Op.vAlist.isEmpty());
		for (int i = 0; i < corners.length; i++)
			assertNotNull(Mp.vertices.get(i));
		for (int i = 0; i < WE.edges.size(); i++)
			assertNotNull(WE.edges.get(i));
	}

	@Test
	public void updateTurnsDownAnEdgeWhoseContractionWouldJoinThreeFaces() {
		// Two octahedra glued along the face 0, 1, 2, which both lose; the second is the first
		// mirrored through the plane of that face, so its faces are turned the other way.
		int[][] octahedron = { { 3, 2, 1 }, { 0, 2, 4 }, { 0, 5, 1 }, { 3, 4, 2 }, { 3, 1, 5 }, { 0, 4, 5 },
				{ 3, 5, 4 } };
		// Corners 6 to 8 mirror 3 to 5 through the plane x + y + z = 1. For (-1, 0, 0), the dot
		// product with (1, 1, 1) is −1, so it moves by 2·(2/3)·(1, 1, 1) to (1/3, 4/3, 4/3).
		double[][] corners = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { -1, 0, 0 }, { 0, -1, 0 }, { 0, 0, -1 },
				{ 1 / 3.0, 4 / 3.0, 4 / 3.0 }, { 4 / 3.0, 1 / 3.0, 4 / 3.0 }, { 4 / 3.0, 4 / 3.0, 1 / 3.0 } };
		Mesh Mp = new Mesh();
		for (int i = 0; i < corners.length; i++)
			Mp.vertices.add(new Vertex(new Point3d(corners[i])));
		// Only seven of the octahedron's faces are listed; face 0, 1, 2 is left out because it is
		// the glued face.
		for (int i = 0; i < octahedron.length; i++) {
			int[] f = octahedron[i];
			Mp.faces.add(new Face(f[0], f[1], f[2]));
			// Shifts indices 3 to 5 up to 6 to 8 and swaps the last two corners, turning the
			// mirrored face around. For example, (3, 2, 1) becomes (6, 1, 2).
			Mp.faces.add(new Face(f[0] < 3 ? f[0] : f[0] + 3, f[2] < 3 ? f[2] : f[2] + 3, f[1] < 3 ? f[1] : f[1] + 3));
		}
		WeightedEdge WE = new WeightedEdge();
		WE.init(Mp);
		// Vertices 0 and 1 share three neighbours: 2, 5 and 8. Giving their edge weight zero makes
		// it the cheapest, yet update is still expected to leave it in place.
		int shared = edgeIndex(WE, 0, 1);
		assertNotNull(WE.targets.get(shared));
		WE.weights.set(shared, 0.0);
		SplitOperations Op = new SplitOperations();
		WE.update(Mp, Op);
		assertNotNull(WE.edges.get(shared));
		// The first contraction recorded must not be the pair 0 and 1.
		assertFalse(Op.vAlist.get(0) == 0 && Op.vBlist.get(0) == 1);
	}
}
