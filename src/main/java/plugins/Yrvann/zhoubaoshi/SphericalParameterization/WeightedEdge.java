/*
 * Simplifies a triangle mesh by repeated edge contraction, logging in a SplitOperations object
 * what each contraction changed. init lists every undirected edge once and gives each an optimal
 * merged position and a cost, both built from sums over the faces touching either endpoint. Each
 * update call then contracts the cheapest edge that passes topology checks, rewrites the mesh and
 * the edge list in place, logs the change, and recomputes the costs of edges around the merged
 * vertex. The three public lists are parallel: targets and weights at index i belong to edges at
 * index i, and entries become null rather than being removed so indices stay aligned. init must
 * run once before any update.
 */
package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

import icy.gui.dialog.MessageDialog;

import java.util.ArrayList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import plugins.adufour.activemeshes.mesh.Face;
import plugins.adufour.activemeshes.mesh.Mesh;
import plugins.adufour.activemeshes.mesh.Vertex;

public class WeightedEdge {

	/**
	 * One entry per undirected mesh edge, in the order first met while scanning faces; an entry
	 * becomes null once contracted, or once found to duplicate another edge after a merge, and is
	 * never removed.
	 */
	public ArrayList<Edge> edges;
	/**
	 * Optimal merged position for the edge at the same index, or null when its linear system had
	 * fewer than three accepted constraints or a zero determinant.
	 */
	public ArrayList<Vertex> targets;
	/**
	 * Cost of contracting the edge at the same index; Double.MAX_VALUE marks edges that can never
	 * be picked, because update only takes weights strictly below a running minimum that starts at
	 * that value.
	 */
	public ArrayList<Double> weights;
	private static final double ALPHA = 1.0;

	public WeightedEdge() {
		this.edges = new ArrayList<Edge>();
		this.targets = new ArrayList<Vertex>();
		this.weights = new ArrayList<Double>();
	}

	/**
	 * Builds the edge list, then the target and weight of every edge; deduplication is quadratic,
	 * since each face's three sides are compared against all edges gathered so far.
	 */
	public void init(Mesh Mp) {
		for (int i = 0; i < Mp.faces.size(); i++) {
			int a = Mp.faces.get(i).v1;
			int b = Mp.faces.get(i).v2;
			int c = Mp.faces.get(i).v3;
			boolean Qa = true;
			boolean Qb = true;
			boolean Qc = true;
			// A side already present in either orientation is skipped, so a side shared by two
			// faces is listed once.
			for (int j = 0; j < this.edges.size(); j++) {
				if ((this.edges.get(j).v1 == a && this.edges.get(j).v2 == b)
						|| (this.edges.get(j).v2 == a && this.edges.get(j).v1 == b)) {
					Qa = false;
				}
				if ((this.edges.get(j).v1 == b && this.edges.get(j).v2 == c)
						|| (this.edges.get(j).v2 == b && this.edges.get(j).v1 == c)) {
					Qb = false;
				}
				if ((this.edges.get(j).v1 == c && this.edges.get(j).v2 == a)
						|| (this.edges.get(j).v2 == c && this.edges.get(j).v1 == a)) {
					Qc = false;
				}
			}
			if (Qa)
				this.edges.add(new Edge(a, b));
			if (Qb)
				this.edges.add(new Edge(b, c));
			if (Qc)
				this.edges.add(new Edge(c, a));
		}
		// Euler characteristic check: V - E + F = 2 for a closed genus-0 mesh
		if (Mp.vertices.size() + Mp.faces.size() - 2 != this.edges.size())
			MessageDialog.showDialog(">>> Warning : Processing non zero-genus mesh <<<");
		// Each edge's target v solves A v = b, a system of up to three linear constraints stacked
		// from a1, a2 and a3, and its weight evaluates a quadratic cost at v.
		for (int i = 0; i < this.edges.size(); i++) {
			int nbConstraints = 0;
			Vector3d recall = new Vector3d();
			int vA = this.edges.get(i).v1;
			int vB = this.edges.get(i).v2;
			Matrix3d A = new Matrix3d();
			Vector3d a1 = new Vector3d();
			Vector3d a2 = new Vector3d();
			Vector3d a3 = new Vector3d();
			Vector3d b = new Vector3d();
			Matrix3d Z = new Matrix3d();
			Matrix3d H = new Matrix3d();
			Vector3d c = new Vector3d();
			double k = 0.0;
			// Sums run over every face touching either endpoint: nj = v1×v2 + v2×v3 + v3×v1 equals
			// (v2−v1)×(v3−v1), twice the face's area vector, and bj is the triple product of the
			// corner positions, giving a1 = Σnj, b.x = Σbj, H = Σ nj njᵀ, c = Σ bj nj and k = Σ
			// bj².
			for (int j = 0; j < Mp.faces.size(); j++) {
				Face F = Mp.faces.get(j);
				Vector3d nj = new Vector3d();
				// Faces holding only one endpoint still count, so the sums cover the union of both
				// endpoints' one-rings.
				if (F != null
						&& (F.v1.intValue() == vA || F.v2.intValue() == vA || F.v3.intValue() == vA
								|| F.v1.intValue() == vB || F.v2.intValue() == vB || F.v3.intValue() == vB)) {
					Vector3d Fv1 = new Vector3d();
					Vector3d Fv2 = new Vector3d();
					Vector3d Fv3 = new Vector3d();
					Fv1.x = Mp.vertices.get(F.v1).position.x;
					Fv1.y = Mp.vertices.get(F.v1).position.y;
					Fv1.z = Mp.vertices.get(F.v1).position.z;
					Fv2.x = Mp.vertices.get(F.v2).position.x;
					Fv2.y = Mp.vertices.get(F.v2).position.y;
					Fv2.z = Mp.vertices.get(F.v2).position.z;
					Fv3.x = Mp.vertices.get(F.v3).position.x;
					Fv3.y = Mp.vertices.get(F.v3).position.y;
					Fv3.z = Mp.vertices.get(F.v3).position.z;
					recall.cross(Fv1, Fv2);
					nj.x = nj.x + recall.x;
					nj.y = nj.y + recall.y;
					nj.z = nj.z + recall.z;
					recall.cross(Fv2, Fv3);
					nj.x = nj.x + recall.x;
					nj.y = nj.y + recall.y;
					nj.z = nj.z + recall.z;
					recall.cross(Fv3, Fv1);
					nj.x = nj.x + recall.x;
					nj.y = nj.y + recall.y;
					nj.z = nj.z + recall.z;
					// Rows are x, y, z and columns are the three corners, so the determinant is
					// v1·(v2×v3).
					Matrix3d B = new Matrix3d(Fv1.x, Fv2.x, Fv3.x, Fv1.y, Fv2.y, Fv3.y, Fv1.z, Fv2.z, Fv3.z);
					double bj = B.determinant();
					k = k + bj * bj;
					a1.x = a1.x + nj.x;
					a1.y = a1.y + nj.y;
					a1.z = a1.z + nj.z;
					b.x = b.x + bj;
					// Only m00, m11, m22, m01, m12 and m20 are accumulated; the mirrored entries
					// are filled after the loop.
					H.m00 = H.m00 + nj.x * nj.x;
					H.m11 = H.m11 + nj.y * nj.y;
					H.m22 = H.m22 + nj.z * nj.z;
					H.m01 = H.m01 + nj.x * nj.y;
					H.m12 = H.m12 + nj.y * nj.z;
					H.m20 = H.m20 + nj.x * nj.z;
					c.x = c.x + bj * nj.x;
					c.y = c.y + bj * nj.y;
					c.z = c.z + bj * nj.z;
				}
			}
			// Mirroring makes H symmetric; the scaling that follows (H/18, c over −18, k/18) lets
			// the cost below read ½ vᵀHv + c·v + k/2.
			H.m10 = H.m01;
			H.m02 = H.m20;
			H.m21 = H.m12;
			H.mul(1.0 / 18.0);
			c.x = c.x / (-18.0);
			c.y = c.y / (-18.0);
			c.z = c.z / (-18.0);
			k = k / 18.0;
			Vector3d h1 = new Vector3d();
			Vector3d h2 = new Vector3d();
			Vector3d h3 = new Vector3d();
			// H is symmetric, so its columns equal its rows and z·h1, z·h2, z·h3 below give the
			// components of zᵀH.
			H.getColumn(0, h1);
			H.getColumn(1, h2);
			H.getColumn(2, h3);
			// First constraint a1·v = b.x, used only for a nonzero a1; if a1 is zero, A keeps no
			// rows, nbConstraints stays 0 and the edge gets no target.
			if (Math.abs(a1.x) > Double.MIN_VALUE || Math.abs(a1.y) > Double.MIN_VALUE
					|| Math.abs(a1.z) > Double.MIN_VALUE) {
				nbConstraints++;
				// Each accepted row is divided by its right side so that side becomes 1, or
				// normalized to unit length when the right side is zero; both keep the same
				// solutions.
				if (Math.abs(b.x) > Double.MIN_VALUE) {
					a1.x = a1.x / b.x;
					a1.y = a1.y / b.x;
					a1.z = a1.z / b.x;
					b.x = 1.0;
				} else
					a1.normalize();
				// Z gets a1 as column 0, a nonzero vector orthogonal to a1 as column 1, and their
				// normalized cross product as column 2, so its columns are independent and Z can
				// be inverted.
				Z.setColumn(0, a1);
				// The cases choose column 1 orthogonal to a1, treating components below 1e-323 as
				// zero: an axis-aligned a1 gets a vector in the other two axes, one zero component
				// gets that axis itself, otherwise (0, 1, −a1.y/a1.z); for a1 = (2, 3, 6) that is
				// (0, 1, −0.5), and 0 + 3 − 3 = 0.
				if (Math.abs(a1.y) < 1e-323 && Math.abs(a1.z) < 1e-323) {
					Z.m01 = 0.0;
					Z.m11 = Math.sqrt(2.0);
					Z.m21 = Math.sqrt(2.0);
				} else if (Math.abs(a1.z) < 1e-323 && Math.abs(a1.x) < 1e-323) {
					Z.m01 = Math.sqrt(2.0);
					Z.m11 = 0.0;
					Z.m21 = Math.sqrt(2.0);
				} else if (Math.abs(a1.x) < 1e-323 && Math.abs(a1.y) < 1e-323) {
					Z.m01 = Math.sqrt(2.0);
					Z.m11 = Math.sqrt(2.0);
					Z.m21 = 0.0;
				} else if (Math.abs(a1.x) < 1e-323) {
					Z.m01 = 1.0;
					Z.m11 = 0;
					Z.m21 = 0;
				} else if (Math.abs(a1.y) < 1e-323) {
					Z.m01 = 0;
					Z.m11 = 1.0;
					Z.m21 = 0;
				} else if (Math.abs(a1.z) < 1e-323) {
					Z.m01 = 0;
					Z.m11 = 0;
					Z.m21 = 1.0;
				} else {
					Z.m01 = 0.0;
					Z.m11 = 1.0;
					Z.m21 = -a1.y / a1.z;
				}
				recall.cross(a1, new Vector3d(Z.m01, Z.m11, Z.m21));
				recall.normalize();
				Z.m02 = recall.x;
				Z.m12 = recall.y;
				Z.m22 = recall.z;
				Matrix3d invZ = new Matrix3d();
				invZ.invert(Z);
				Vector3d z1 = new Vector3d();
				Vector3d z2 = new Vector3d();
				// Because Z⁻¹Z is the identity, rows 1 and 2 of Z⁻¹ are orthogonal to column 0, so
				// z1 and z2 span the directions across a1.
				invZ.getRow(1, z1);
				invZ.getRow(2, z2);
				// Second candidate: (z1ᵀH) v = −z1·c, which makes the cost gradient Hv + c have no
				// component along z1.
				a2.x = z1.dot(h1);
				a2.y = z1.dot(h2);
				a2.z = z1.dot(h3);
				b.y = -z1.dot(c);
				// Accepted only when a2 is more than 1 degree from parallel to a1, that is, when
				// the squared cosine of their angle is below cos²(1°).
				if (Math.pow(a1.dot(a2), 2.0) < a1.lengthSquared() * a2.lengthSquared()
						* Math.pow(Math.cos(Math.toRadians(1.0)), 2.0)) {
					nbConstraints++;
					if (Math.abs(b.y) > Double.MIN_VALUE) {
						a2.x = a2.x / b.y;
						a2.y = a2.y / b.y;
						a2.z = a2.z / b.y;
						b.y = 1.0;
					} else
						a2.normalize();
				}
				// Third candidate along z2, built like a2; it is computed even when a2 was
				// rejected.
				a3.x = z2.dot(h1);
				a3.y = z2.dot(h2);
				a3.z = z2.dot(h3);
				b.z = -z2.dot(c);
				// Accepted when a3 leans more than 1 degree out of the plane of a1 and a2, tested
				// against the normal a1×a2 with sin²(1°); a parallel a1 and a2 give a zero normal
				// and the test fails. A rejected row still fills A but leaves nbConstraints below
				// 3.
				recall.cross(a1, a2);
				if (Math.pow(recall.dot(a3), 2.0) > recall.lengthSquared() * a3.lengthSquared()
						* Math.pow(Math.sin(Math.toRadians(1.0)), 2.0)) {
					nbConstraints++;
					if (Math.abs(b.z) > Double.MIN_VALUE) {
						a3.x = a3.x / b.z;
						a3.y = a3.y / b.z;
						a3.z = a3.z / b.z;
						b.z = 1.0;
					} else
						a3.normalize();
				}
				A.setRow(0, a1);
				A.setRow(1, a2);
				A.setRow(2, a3);
			}
			double detA = A.determinant();
			// The 1e-323 cutoff rejects only a determinant of zero or of the smallest subnormal
			// size; v = A⁻¹b is then formed one row of the inverse at a time.
			if (nbConstraints >= 3 && !(Math.abs(detA) < 1e-323)) {
				Matrix3d invA = new Matrix3d();
				invA.invert(A);
				invA.getRow(0, recall);
				double vx = recall.dot(b);
				invA.getRow(1, recall);
				double vy = recall.dot(b);
				invA.getRow(2, recall);
				double vz = recall.dot(b);
				this.targets.add(new Vertex(new Point3d(vx, vy, vz)));
				double Cv = 1.0;
				// fV = ½ vᵀHv + c·v + k/2: each row of H is dotted with v and weighted by the
				// matching component of v; Cv is a fixed factor of 1. For H = I, c = 0, k = 0 and
				// v = (1, 2, 2), fV = 4.5.
				double fV = 0.0;
				Vector3d Vi = new Vector3d(vx, vy, vz);
				H.getRow(0, recall);
				fV = fV + Vi.x * recall.dot(Vi);
				H.getRow(1, recall);
				fV = fV + Vi.y * recall.dot(Vi);
				H.getRow(2, recall);
				fV = fV + Vi.z * recall.dot(Vi);
				fV = fV / 2.0;
				fV = fV + c.dot(Vi);
				fV = fV + k / 2.0;
				this.weights.add(Cv * fV);
			} else {
				// A null target with a Double.MAX_VALUE weight keeps the lists aligned while
				// keeping the edge out of selection in update.
				this.targets.add(null);
				this.weights.add(Double.MAX_VALUE);
			}
		}
	}

	/**
	 * Contracts one edge: the cheapest one whose contraction passes two topology checks. The
	 * smaller index of the pair survives and takes the precomputed target; the other vertex slot
	 * is set to null. Op records the following under index Op.nbOperations: the pair, the
	 * rewritten faces with their old corners, and where the old positions fall in the new
	 * one-ring. When no edge passes, nothing is contracted and Op is left unchanged.
	 */
	public void update(Mesh Mp, SplitOperations Op) {
		// Edge Contraction
		int p = -1;
		// Holds the lowest weight among edges that passed. The strict comparison sends ties to the
		// lower index, and the topology tests run only for edges lighter than the current best.
		double minWeight = Double.MAX_VALUE;
		for (int j = 0; j < this.edges.size(); j++) {
			if (this.weights.get(j).doubleValue() < minWeight && this.targets.get(j) != null) {
				int e1 = this.edges.get(j).v1;
				int e2 = this.edges.get(j).v2;
				// Starts at 4, so an edge lying on no live face still passes the degree test.
				int safetylevel = 4;
				ArrayList<Integer> distressedVertices = new ArrayList<Integer>();
				// For each live face whose corners include both endpoints, collect the third
				// corner opposite the edge.
				for (int k = 0; k < Mp.faces.size(); k++) {
					if (!Op.deadFaces.contains(k)) {
						int f1 = Mp.faces.get(k).v1;
						int f2 = Mp.faces.get(k).v2;
						int f3 = Mp.faces.get(k).v3;
						if ((f2 == e1 && f3 == e2) || (f3 == e1 && f2 == e2)) {
							distressedVertices.add(f1);
						} else if ((f3 == e1 && f1 == e2) || (f1 == e1 && f3 == e2)) {
							distressedVertices.add(f2);
						} else if ((f1 == e1 && f2 == e2) || (f2 == e1 && f1 == e2)) {
							distressedVertices.add(f3);
						}
					}
				}
				// safetylevel becomes the smallest count of live faces around any opposite corner;
				// the later test needs more than 3, because the contraction removes one face from
				// each opposite corner, leaving each with at least three.
				for (int k = 0; k < distressedVertices.size(); k++) {
					int vtrial = distressedVertices.get(k);
					int safetyK = 0;
					for (int l = 0; l < Mp.faces.size(); l++) {
						if (!Op.deadFaces.contains(l)
								&& (Mp.faces.get(l).v1.intValue() == vtrial || Mp.faces.get(l).v2.intValue() == vtrial
										|| Mp.faces.get(l).v3.intValue() == vtrial))
							safetyK++;
					}
					safetylevel = Math.min(safetylevel, safetyK);
				}
				// Simulates the contraction without touching the mesh: live faces holding both
				// endpoints in any two corners are dropped and the rest are copied into new Face
				// objects.
				ArrayList<Face> refreshedFaces = new ArrayList<Face>();
				for (int k = 0; k < Mp.faces.size(); k++) {
					boolean refresh = false;
					refresh |= (!Op.deadFaces.contains(k)
							&& ((Mp.faces.get(k).v1.intValue() == e1 && Mp.faces.get(k).v2.intValue() == e2)
									|| (Mp.faces.get(k).v2.intValue() == e1 && Mp.faces.get(k).v1.intValue() == e2)));
					refresh |= (!Op.deadFaces.contains(k)
							&& ((Mp.faces.get(k).v2.intValue() == e1 && Mp.faces.get(k).v3.intValue() == e2)
									|| (Mp.faces.get(k).v3.intValue() == e1 && Mp.faces.get(k).v2.intValue() == e2)));
					refresh |= (!Op.deadFaces.contains(k)
							&& ((Mp.faces.get(k).v3.intValue() == e1 && Mp.faces.get(k).v1.intValue() == e2)
									|| (Mp.faces.get(k).v1.intValue() == e1 && Mp.faces.get(k).v3.intValue() == e2)));
					if (refresh == false && !Op.deadFaces.contains(k)) {
						Face F = new Face(Mp.faces.get(k).v1.intValue(), Mp.faces.get(k).v2.intValue(),
								Mp.faces.get(k).v3.intValue());
						refreshedFaces.add(F);
					}
				}
				// Renames e1 to e2 in the copies; the real contraction keeps the smaller index
				// instead, which yields the same connectivity.
				for (int k = 0; k < refreshedFaces.size(); k++) {
					if (refreshedFaces.get(k).v1.intValue() == e1) {
						Face F = new Face(e2, refreshedFaces.get(k).v2.intValue(), refreshedFaces.get(k).v3.intValue());
						refreshedFaces.set(k, F);
					} else if (refreshedFaces.get(k).v2.intValue() == e1) {
						Face F = new Face(refreshedFaces.get(k).v1.intValue(), e2, refreshedFaces.get(k).v3.intValue());
						refreshedFaces.set(k, F);
					} else if (refreshedFaces.get(k).v3.intValue() == e1) {
						Face F = new Face(refreshedFaces.get(k).v1.intValue(), refreshedFaces.get(k).v2.intValue(), e2);
						refreshedFaces.set(k, F);
					}
				}
				ArrayList<Edge> hangingEdges = new ArrayList<Edge>();
				ArrayList<Integer> count = new ArrayList<Integer>();
				int k = 0;
				// Counts how many simulated faces use each undirected side, matching both
				// orientations as init does; count at index l belongs to hangingEdges at index l.
				while (k < refreshedFaces.size()) {
					int a = refreshedFaces.get(k).v1;
					int b = refreshedFaces.get(k).v2;
					int c = refreshedFaces.get(k).v3;
					boolean Qa = true;
					boolean Qb = true;
					boolean Qc = true;
					for (int l = 0; l < hangingEdges.size(); l++) {
						if ((hangingEdges.get(l).v1 == a && hangingEdges.get(l).v2 == b)
								|| (hangingEdges.get(l).v2 == a && hangingEdges.get(l).v1 == b)) {
							Qa = false;
							count.set(l, count.get(l) + 1);
						}
						if ((hangingEdges.get(l).v1 == b && hangingEdges.get(l).v2 == c)
								|| (hangingEdges.get(l).v2 == b && hangingEdges.get(l).v1 == c)) {
							Qb = false;
							count.set(l, count.get(l) + 1);
						}
						if ((hangingEdges.get(l).v1 == c && hangingEdges.get(l).v2 == a)
								|| (hangingEdges.get(l).v2 == c && hangingEdges.get(l).v1 == a)) {
							Qc = false;
							count.set(l, count.get(l) + 1);
						}
					}
					if (Qa) {
						hangingEdges.add(new Edge(a, b));
						count.add(1);
					}
					if (Qb) {
						hangingEdges.add(new Edge(b, c));
						count.add(1);
					}
					if (Qc) {
						hangingEdges.add(new Edge(c, a));
						count.add(1);
					}
					k++;
				}
				// an edge shared by more than two faces would make the contracted mesh non-manifold
				boolean refresh = true;
				for (int k1 = 0; k1 < count.size(); k1++) {
					if (count.get(k1).intValue() > 2)
						refresh = false;
				}
				// j becomes the new best only if both the degree test and the side-sharing test
				// pass.
				if (safetylevel > 3 && refresh == true) {
					p = j;
					minWeight = this.weights.get(j);
				}
			}
		}
		// The edge list, targets and weights are left untouched as well.
		if (p == -1)
			return;
		int vA = this.edges.get(p).v1;
		int vB = this.edges.get(p).v2;
		// Orders the pair so that the smaller index survives as vA.
		if (vA > vB) {
			int v = vA;
			vA = vB;
			vB = v;
		}
		// Marks the chosen edge as unselectable before anything else changes.
		this.weights.set(p, Double.MAX_VALUE);
		// Old positions are copied here, before the vertex slots for vA and vB are replaced, for
		// the barycentric records built later.
		Vector3d vAoldPos = new Vector3d(Mp.vertices.get(vA).position.x, Mp.vertices.get(vA).position.y,
				Mp.vertices.get(vA).position.z);
		Vector3d vBoldPos = new Vector3d(Mp.vertices.get(vB).position.x, Mp.vertices.get(vB).position.y,
				Mp.vertices.get(vB).position.z);
		Op.vAlist.add(vA);
		Op.vBlist.add(vB);

		// Slot vA now holds the same Vertex object as targets at p. Slot vB stays in the list as
		// null so that other vertex indices do not shift; the live faces still holding vB are
		// rewritten below before any positions are read again.
		Mp.vertices.set(vA, this.targets.get(p));
		Mp.vertices.set(vB, null);

		this.edges.set(p, null);
		// Neighbours of vA from the remaining edges; a vB edge ending at one of them would
		// duplicate an existing vA edge after the merge.
		ArrayList<Integer> vAstar = new ArrayList<Integer>();
		for (int k = 0; k < this.edges.size(); k++) {
			if (this.edges.get(k) != null && k != p) {
				if (this.edges.get(k).v1 == vA)
					vAstar.add(this.edges.get(k).v2);
				else if (this.edges.get(k).v2 == vA)
					vAstar.add(this.edges.get(k).v1);
			}
		}
		// Edges from vB to a neighbour of vA are nulled with weight MAX, and the other vB edges
		// are re-pointed to vA by mutating the Edge objects. With vA's neighbours {3, 7} and vB's
		// {3, 9}, edge vB–3 is dropped and vB–9 becomes vA–9.
		for (int k = 0; k < this.edges.size(); k++) {
			if (this.edges.get(k) != null && k != p) {
				if (this.edges.get(k).v1 == vB && vAstar.contains(this.edges.get(k).v2)) {
					this.weights.set(k, Double.MAX_VALUE);
					this.edges.set(k, null);
				} else if (this.edges.get(k).v2 == vB && vAstar.contains(this.edges.get(k).v1)) {
					this.weights.set(k, Double.MAX_VALUE);
					this.edges.set(k, null);
				} else if (this.edges.get(k).v1 == vB)
					this.edges.get(k).v1 = vA;
				else if (this.edges.get(k).v2 == vB)
					this.edges.get(k).v2 = vA;
			}
		}
		// Live faces holding both vA and vB collapse and are only added to deadFaces, never
		// removed from Mp.faces, so face indices stay stable. Every other live face holding vB has
		// its index and a copy of its old corners logged before that corner is set to vA.
		for (int k = 0; k < Mp.faces.size(); k++) {
			Face F = Mp.faces.get(k);
			if (!Op.deadFaces.contains(k)
					&& (F.v1 == vA || F.v2 == vA || F.v3 == vA) && (F.v1 == vB || F.v2 == vB
							|| F.v3 == vB)) {
				Op.deadFaces.add(k);
			} else if (!Op.deadFaces.contains(k) && F.v1 == vB) {
				// Sublists are indexed by operation: when the list has as many entries as
				// completed operations, this is the first face rewritten in the current one and a
				// new sublist is appended; later faces join that sublist.
				if (Op.fupdatePos.size() == Op.nbOperations) {
					ArrayList<Integer> recall = new ArrayList<Integer>();
					recall.add(k);
					Op.fupdatePos.add(recall);
				} else
					Op.fupdatePos.get(Op.nbOperations).add(k);
				if (Op.fupdateList.size() == Op.nbOperations) {
					ArrayList<Face> recall = new ArrayList<Face>();
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					recall.add(Fcopy);
					Op.fupdateList.add(recall);
				} else {
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					Op.fupdateList.get(Op.nbOperations).add(Fcopy);
				}
				// Writes through Mp.faces, so the same Face object F now holds vA.
				Mp.faces.get(k).v1 = vA;
			} else if (!Op.deadFaces.contains(k) && F.v2 == vB) {
				if (Op.fupdatePos.size() == Op.nbOperations) {
					ArrayList<Integer> recall = new ArrayList<Integer>();
					recall.add(k);
					Op.fupdatePos.add(recall);
				} else
					Op.fupdatePos.get(Op.nbOperations).add(k);
				if (Op.fupdateList.size() == Op.nbOperations) {
					ArrayList<Face> recall = new ArrayList<Face>();
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					recall.add(Fcopy);
					Op.fupdateList.add(recall);
				} else {
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					Op.fupdateList.get(Op.nbOperations).add(Fcopy);
				}
				Mp.faces.get(k).v2 = vA;
			} else if (!Op.deadFaces.contains(k) && F.v3 == vB) {
				if (Op.fupdatePos.size() == Op.nbOperations) {
					ArrayList<Integer> recall = new ArrayList<Integer>();
					recall.add(k);
					Op.fupdatePos.add(recall);
				} else
					Op.fupdatePos.get(Op.nbOperations).add(k);
				if (Op.fupdateList.size() == Op.nbOperations) {
					ArrayList<Face> recall = new ArrayList<Face>();
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					recall.add(Fcopy);
					Op.fupdateList.add(recall);
				} else {
					Face Fcopy = new Face(F.v1, F.v2, F.v3);
					Op.fupdateList.get(Op.nbOperations).add(Fcopy);
				}
				Mp.faces.get(k).v3 = vA;
			}
		}
		// Candidate lists for this operation: the ring faces in which each old position falls, and
		// its barycentric coordinates in each.
		ArrayList<Integer> vAfaceList_p = new ArrayList<Integer>();
		ArrayList<Integer> vBfaceList_p = new ArrayList<Integer>();
		ArrayList<Vector3d> vAparamList_p = new ArrayList<Vector3d>();
		ArrayList<Vector3d> vBparamList_p = new ArrayList<Vector3d>();
		ArrayList<Face> Vstar = new ArrayList<Face>();
		ArrayList<Integer> VstarIndex = new ArrayList<Integer>();
		// After the rewrite, the live faces containing vA form the merged vertex's one-ring;
		// VstarIndex keeps their positions in Mp.faces.
		for (int i = 0; i < Mp.faces.size(); i++) {
			boolean dead = Op.deadFaces.contains(i);
			boolean containsA = (!dead
					&& (Mp.faces.get(i).v1.intValue() == vA || Mp.faces.get(i).v2.intValue() == vA
							|| Mp.faces.get(i).v3.intValue() == vA));
			if (containsA && !dead) {
				Vstar.add(Mp.faces.get(i));
				VstarIndex.add(i);
			}
		}
		// centroid of the one-ring around vA
		Vector3d G = new Vector3d();
		// Adds the two corners other than vA for each face. On a closed ring each neighbour
		// appears in two faces, so dividing by 2·|Vstar| gives the mean neighbour position: four
		// faces around neighbours (±1,0,0) and (0,±1,0) give G at the origin.
		for (int i = 0; i < Vstar.size(); i++) {
			if (Vstar.get(i).v1 == vA) {
				G.x += Mp.vertices.get(Vstar.get(i).v2).position.x + Mp.vertices.get(Vstar.get(i).v3).position.x;
				G.y += Mp.vertices.get(Vstar.get(i).v2).position.y + Mp.vertices.get(Vstar.get(i).v3).position.y;
				G.z += Mp.vertices.get(Vstar.get(i).v2).position.z + Mp.vertices.get(Vstar.get(i).v3).position.z;
			} else if (Vstar.get(i).v2 == vA) {
				G.x += Mp.vertices.get(Vstar.get(i).v3).position.x + Mp.vertices.get(Vstar.get(i).v1).position.x;
				G.y += Mp.vertices.get(Vstar.get(i).v3).position.y + Mp.vertices.get(Vstar.get(i).v1).position.y;
				G.z += Mp.vertices.get(Vstar.get(i).v3).position.z + Mp.vertices.get(Vstar.get(i).v1).position.z;
			} else if (Vstar.get(i).v3 == vA) {
				G.x += Mp.vertices.get(Vstar.get(i).v1).position.x + Mp.vertices.get(Vstar.get(i).v2).position.x;
				G.y += Mp.vertices.get(Vstar.get(i).v1).position.y + Mp.vertices.get(Vstar.get(i).v2).position.y;
				G.z += Mp.vertices.get(Vstar.get(i).v1).position.z + Mp.vertices.get(Vstar.get(i).v2).position.z;
			}
		}
		G.x = G.x / (2.0 * Vstar.size());
		G.y = G.y / (2.0 * Vstar.size());
		G.z = G.z / (2.0 * Vstar.size());
		Vector3d nMean = new Vector3d();
		// Sums the unnormalized normals AB×AC, so larger faces weigh more; vA's corner uses the
		// new position, since its vertex slot was replaced above.
		for (int i = 0; i < Vstar.size(); i++) {
			Vector3d A = new Vector3d(Mp.vertices.get(Vstar.get(i).v1).position.x,
					Mp.vertices.get(Vstar.get(i).v1).position.y, Mp.vertices.get(Vstar.get(i).v1).position.z);
			Vector3d B = new Vector3d(Mp.vertices.get(Vstar.get(i).v2).position.x,
					Mp.vertices.get(Vstar.get(i).v2).position.y, Mp.vertices.get(Vstar.get(i).v2).position.z);
			Vector3d C = new Vector3d(Mp.vertices.get(Vstar.get(i).v3).position.x,
					Mp.vertices.get(Vstar.get(i).v3).position.y, Mp.vertices.get(Vstar.get(i).v3).position.z);
			Vector3d AB = new Vector3d();
			Vector3d AC = new Vector3d();
			Vector3d n = new Vector3d();
			AB.sub(B, A);
			AC.sub(C, A);
			n.cross(AB, AC);
			nMean.x = nMean.x + n.x;
			nMean.y = nMean.y + n.y;
			nMean.z = nMean.z + n.z;
		}
		nMean.normalize();
		// project the one-ring onto the plane through G orthogonal to nMean
		ArrayList<Vector3d> VstarFlat = new ArrayList<Vector3d>();
		// Indexed by vertex number rather than ring position, so a corner shared by several ring
		// faces is stored once; only indices of ring corners are ever read back.
		for (int j = 0; j < Mp.vertices.size(); j++) {
			VstarFlat.add(new Vector3d(0.0, 0.0, 0.0));
		}
		for (int i = 0; i < Vstar.size(); i++) {
			Vector3d M = new Vector3d();
			M.x = Mp.vertices.get(Vstar.get(i).v1).position.x;
			M.y = Mp.vertices.get(Vstar.get(i).v1).position.y;
			M.z = Mp.vertices.get(Vstar.get(i).v1).position.z;
			// With a unit nMean, lambda = nMean·(G − M) is the signed distance to the plane along
			// the normal, so M + lambda·nMean lies on the plane.
			double lambda = nMean.x * (G.x - M.x) + nMean.y * (G.y - M.y) + nMean.z * (G.z - M.z);
			Vector3d H = new Vector3d();
			H.x = M.x + lambda * nMean.x;
			H.y = M.y + lambda * nMean.y;
			H.z = M.z + lambda * nMean.z;
			VstarFlat.set(Vstar.get(i).v1, H);
			Vector3d M1 = new Vector3d();
			M1.x = Mp.vertices.get(Vstar.get(i).v2).position.x;
			M1.y = Mp.vertices.get(Vstar.get(i).v2).position.y;
			M1.z = Mp.vertices.get(Vstar.get(i).v2).position.z;
			double lambda1 = nMean.x * (G.x - M1.x) + nMean.y * (G.y - M1.y) + nMean.z * (G.z - M1.z);
			Vector3d H1 = new Vector3d();
			H1.x = M1.x + lambda1 * nMean.x;
			H1.y = M1.y + lambda1 * nMean.y;
			H1.z = M1.z + lambda1 * nMean.z;
			VstarFlat.set(Vstar.get(i).v2, H1);
			Vector3d M2 = new Vector3d();
			M2.x = Mp.vertices.get(Vstar.get(i).v3).position.x;
			M2.y = Mp.vertices.get(Vstar.get(i).v3).position.y;
			M2.z = Mp.vertices.get(Vstar.get(i).v3).position.z;
			double lambda2 = nMean.x * (G.x - M2.x) + nMean.y * (G.y - M2.y) + nMean.z * (G.z - M2.z);
			Vector3d H2 = new Vector3d();
			H2.x = M2.x + lambda2 * nMean.x;
			H2.y = M2.y + lambda2 * nMean.y;
			H2.z = M2.z + lambda2 * nMean.z;
			VstarFlat.set(Vstar.get(i).v3, H2);
		}
		// Both old positions are flattened onto the same plane so they can be located within the
		// flattened ring.
		double lambda = nMean.x * (G.x - vAoldPos.x) + nMean.y * (G.y - vAoldPos.y) + nMean.z * (G.z - vAoldPos.z);
		Vector3d Aproj = new Vector3d();
		Aproj.x = vAoldPos.x + lambda * nMean.x;
		Aproj.y = vAoldPos.y + lambda * nMean.y;
		Aproj.z = vAoldPos.z + lambda * nMean.z;
		lambda = nMean.x * (G.x - vBoldPos.x) + nMean.y * (G.y - vBoldPos.y) + nMean.z * (G.z - vBoldPos.z);
		Vector3d Bproj = new Vector3d();
		Bproj.x = vBoldPos.x + lambda * nMean.x;
		Bproj.y = vBoldPos.y + lambda * nMean.y;
		Bproj.z = vBoldPos.z + lambda * nMean.z;
		// barycentric coordinates of the projected old positions in each flattened face
		for (int i = 0; i < Vstar.size(); i++) {
			Vector3d A = VstarFlat.get(Vstar.get(i).v1);
			Vector3d B = VstarFlat.get(Vstar.get(i).v2);
			Vector3d C = VstarFlat.get(Vstar.get(i).v3);
			// The sign fixing below treats the three sub-areas as unsigned.
			TriangleArea ABC = new TriangleArea();
			ABC.getArea(A, B, C);
			TriangleArea HBC = new TriangleArea();
			TriangleArea AHC = new TriangleArea();
			TriangleArea ABH = new TriangleArea();
			HBC.getArea(Aproj, B, C);
			AHC.getArea(A, Aproj, C);
			ABH.getArea(A, B, Aproj);
			// For unsigned sub-areas, the sum exceeds ABC by twice the sub-triangles lying across
			// an edge from the point, so matching buffer against each single or paired sub-area
			// tells which to negate. With ABC = 1, HBC = 0.2, AHC = 0.5 and ABH = 0.7, buffer is
			// 0.4 = 2·HBC, HBC becomes −0.2, and the coordinates (−0.2, 0.5, 0.7) fail the
			// positivity test.
			double buffer = HBC.area + AHC.area + ABH.area - ABC.area;
			// The tolerance scales with the face: 2·epsilon is ABC.area/5000.
			double epsilon = ABC.area / 10000.0;
			if (Math.abs(buffer - 2 * HBC.area) < 2 * epsilon) {
				HBC.area = -HBC.area;
			} else if (Math.abs(buffer - 2 * AHC.area) < 2 * epsilon) {
				AHC.area = -AHC.area;
			} else if (Math.abs(buffer - 2 * ABH.area) < 2 * epsilon) {
				ABH.area = -ABH.area;
			} else if (Math.abs(buffer - 2 * (AHC.area + ABH.area)) < 2 * epsilon) {
				AHC.area = -AHC.area;
				ABH.area = -ABH.area;
			} else if (Math.abs(buffer - 2 * (ABH.area + HBC.area)) < 2 * epsilon) {
				ABH.area = -ABH.area;
				HBC.area = -HBC.area;
			} else if (Math.abs(buffer - 2 * (HBC.area + AHC.area)) < 2 * epsilon) {
				HBC.area = -HBC.area;
				AHC.area = -AHC.area;
			}
			// Dividing by the signed sum makes the three coordinates add up to 1.
			buffer = HBC.area + AHC.area + ABH.area;
			HBC.area = HBC.area / buffer;
			AHC.area = AHC.area / buffer;
			ABH.area = ABH.area / buffer;
			// Only a point strictly inside the face is recorded; a zero or negative coordinate
			// excludes it.
			if (HBC.area > Double.MIN_VALUE && AHC.area > Double.MIN_VALUE && ABH.area > Double.MIN_VALUE) {
				vAfaceList_p.add(VstarIndex.get(i));
				vAparamList_p.add(new Vector3d(HBC.area, AHC.area, ABH.area));
			}
			// The same location test for vB's old position in the same face reuses the three
			// TriangleArea objects and this face's epsilon.
			HBC.getArea(Bproj, B, C);
			AHC.getArea(A, Bproj, C);
			ABH.getArea(A, B, Bproj);
			buffer = HBC.area + AHC.area + ABH.area - ABC.area;
			if (Math.abs(buffer - 2 * HBC.area) < 2 * epsilon) {
				HBC.area = -HBC.area;
			} else if (Math.abs(buffer - 2 * AHC.area) < 2 * epsilon) {
				AHC.area = -AHC.area;
			} else if (Math.abs(buffer - 2 * ABH.area) < 2 * epsilon) {
				ABH.area = -ABH.area;
			} else if (Math.abs(buffer - 2 * (AHC.area + ABH.area)) < 2 * epsilon) {
				AHC.area = -AHC.area;
				ABH.area = -ABH.area;
			} else if (Math.abs(buffer - 2 * (ABH.area + HBC.area)) < 2 * epsilon) {
				ABH.area = -ABH.area;
				HBC.area = -HBC.area;
			} else if (Math.abs(buffer - 2 * (HBC.area + AHC.area)) < 2 * epsilon) {
				HBC.area = -HBC.area;
				AHC.area = -AHC.area;
			}
			buffer = HBC.area + AHC.area + ABH.area;
			HBC.area = HBC.area / buffer;
			AHC.area = AHC.area / buffer;
			ABH.area = ABH.area / buffer;
			if (HBC.area > Double.MIN_VALUE && AHC.area > Double.MIN_VALUE && ABH.area > Double.MIN_VALUE) {
				vBfaceList_p.add(VstarIndex.get(i));
				vBparamList_p.add(new Vector3d(HBC.area, AHC.area, ABH.area));
			}
		}
		// When the projected old position lies in no face or in several, a fallback picks the ring
		// face whose corners other than vA have the smallest summed distance to it. That face gets
		// fixed coordinates built from 0.8 and √0.18, with 0.8 on vA's corner. It replaces the last
		// entry, or is the only one.
		if (vAfaceList_p.size() != 1) {
			Vector3d recall = new Vector3d();
			int triangleIndex = 0;
			int indexvA = 0;
			double minDist = Double.MAX_VALUE;
			for (int i = 0; i < Vstar.size(); i++) {
				double currentDist = 0.0;
				if (Vstar.get(i).v1 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v1), Aproj);
					currentDist += recall.length();
				}
				if (Vstar.get(i).v2 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v2), Aproj);
					currentDist += recall.length();
				}
				if (Vstar.get(i).v3 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v3), Aproj);
					currentDist += recall.length();
				}
				if (currentDist < minDist) {
					triangleIndex = i;
					minDist = currentDist;
					indexvA = Vstar.get(i).v2 == vA ? 1 : Vstar.get(i).v3 == vA ? 2 : 0;
				}
			}
			if (vAfaceList_p.size() == 0) {
				vAfaceList_p.add(VstarIndex.get(triangleIndex));
				if (indexvA == 0) {
					vAparamList_p.add(new Vector3d(0.8, Math.sqrt(0.18), Math.sqrt(0.18)));
				} else if (indexvA == 1) {
					vAparamList_p.add(new Vector3d(Math.sqrt(0.18), 0.8, Math.sqrt(0.18)));
				} else if (indexvA == 2) {
					vAparamList_p.add(new Vector3d(Math.sqrt(0.18), Math.sqrt(0.18), 0.8));
				}
			} else {
				vAfaceList_p.set(vAfaceList_p.size() - 1, VstarIndex.get(triangleIndex));
				if (indexvA == 0) {
					vAparamList_p.set(vAparamList_p.size() - 1, new Vector3d(0.8, Math.sqrt(0.18), Math.sqrt(0.18)));
				} else if (indexvA == 1) {
					vAparamList_p.set(vAparamList_p.size() - 1, new Vector3d(Math.sqrt(0.18), 0.8, Math.sqrt(0.18)));
				} else if (indexvA == 2) {
					vAparamList_p.set(vAparamList_p.size() - 1, new Vector3d(Math.sqrt(0.18), Math.sqrt(0.18), 0.8));
				}
			}
		}
		// vB's fallback measures distances to Bproj but, like vA's, excludes the corner equal to
		// vA and puts 0.8 there, since vB no longer appears in any live face.
		if (vBfaceList_p.size() != 1) {
			Vector3d recall = new Vector3d();
			int triangleIndex = 0;
			int indexvB = 0;
			double minDist = Double.MAX_VALUE;
			for (int i = 0; i < Vstar.size(); i++) {
				double currentDist = 0.0;
				if (Vstar.get(i).v1 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v1), Bproj);
					currentDist += recall.length();
				}
				if (Vstar.get(i).v2 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v2), Bproj);
					currentDist += recall.length();
				}
				if (Vstar.get(i).v3 != vA) {
					recall.sub(VstarFlat.get(Vstar.get(i).v3), Bproj);
					currentDist += recall.length();
				}
				if (currentDist < minDist) {
					triangleIndex = i;
					minDist = currentDist;
					indexvB = Vstar.get(i).v2 == vA ? 1 : Vstar.get(i).v3 == vA ? 2 : 0;
				}
			}
			if (vBfaceList_p.size() == 0) {
				vBfaceList_p.add(VstarIndex.get(triangleIndex));
				if (indexvB == 0) {
					vBparamList_p.add(new Vector3d(0.8, Math.sqrt(0.18), Math.sqrt(0.18)));
				} else if (indexvB == 1) {
					vBparamList_p.add(new Vector3d(Math.sqrt(0.18), 0.8, Math.sqrt(0.18)));
				} else if (indexvB == 2) {
					vBparamList_p.add(new Vector3d(Math.sqrt(0.18), Math.sqrt(0.18), 0.8));
				}
			} else {
				vBfaceList_p.set(vBfaceList_p.size() - 1, VstarIndex.get(triangleIndex));
				if (indexvB == 0) {
					vBparamList_p.set(vBparamList_p.size() - 1, new Vector3d(0.8, Math.sqrt(0.18), Math.sqrt(0.18)));
				} else if (indexvB == 1) {
					vBparamList_p.set(vBparamList_p.size() - 1, new Vector3d(Math.sqrt(0.18), 0.8, Math.sqrt(0.18)));
				} else if (indexvB == 2) {
					vBparamList_p.set(vBparamList_p.size() - 1, new Vector3d(Math.sqrt(0.18), Math.sqrt(0.18), 0.8));
				}
			}
		}

		// Only the last entry of each list is recorded, which is the fallback's wherever it ran:
		// one face index and one coordinate triple per old vertex per operation.
		Op.vAfaceList.add(vAfaceList_p.get(vAfaceList_p.size() - 1));
		Op.vAparamList.add(vAparamList_p.get(vAparamList_p.size() - 1));
		Op.vBfaceList.add(vBfaceList_p.get(vBfaceList_p.size() - 1));
		Op.vBparamList.add(vBparamList_p.get(vBparamList_p.size() - 1));

		// recompute targets and weights of the edges around the merged vertex
		for (int i = 0; i < this.edges.size(); i++) {
			// vA and vB are reused as locals below, so the merged vertex is read back from
			// Op.vAlist at index nbOperations, which this call appended; only edges with that
			// vertex as an endpoint are recomputed.
			if (this.edges.get(i) != null
					&& (this.edges.get(i).v1 == Op.vAlist.get(Op.nbOperations).intValue() || this.edges
							.get(i).v2 == Op.vAlist.get(Op.nbOperations).intValue())) {
				// Same target and cost computation as init, except that faces are skipped through
				// deadFaces instead of a null check, which leaves out the collapsed faces, the
				// only ones still naming the removed vertex.
				int nbConstraints = 0;
				Vector3d recall = new Vector3d();
				vA = this.edges.get(i).v1;
				vB = this.edges.get(i).v2;
				Matrix3d A = new Matrix3d();
				Vector3d a1 = new Vector3d();
				Vector3d a2 = new Vector3d();
				Vector3d a3 = new Vector3d();
				Vector3d b = new Vector3d();
				Matrix3d Z = new Matrix3d();
				Matrix3d H = new Matrix3d();
				Vector3d c = new Vector3d();
				double k = 0.0;
				for (int j = 0; j < Mp.faces.size(); j++) {
					Face F = Mp.faces.get(j);
					Vector3d nj = new Vector3d();
					if (!Op.deadFaces.contains(j)
							&& (F.v1.intValue() == vA || F.v2.intValue() == vA || F.v3.intValue() == vA
									|| F.v1.intValue() == vB || F.v2.intValue() == vB || F.v3.intValue() == vB)) {
						Vector3d Fv1 = new Vector3d();
						Vector3d Fv2 = new Vector3d();
						Vector3d Fv3 = new Vector3d();
						Fv1.x = Mp.vertices.get(F.v1).position.x;
						Fv1.y = Mp.vertices.get(F.v1).position.y;
						Fv1.z = Mp.vertices.get(F.v1).position.z;
						Fv2.x = Mp.vertices.get(F.v2).position.x;
						Fv2.y = Mp.vertices.get(F.v2).position.y;
						Fv2.z = Mp.vertices.get(F.v2).position.z;
						Fv3.x = Mp.vertices.get(F.v3).position.x;
						Fv3.y = Mp.vertices.get(F.v3).position.y;
						Fv3.z = Mp.vertices.get(F.v3).position.z;
						recall.cross(Fv1, Fv2);
						nj.x = nj.x + recall.x;
						nj.y = nj.y + recall.y;
						nj.z = nj.z + recall.z;
						recall.cross(Fv2, Fv3);
						nj.x = nj.x + recall.x;
						nj.y = nj.y + recall.y;
						nj.z = nj.z + recall.z;
						recall.cross(Fv3, Fv1);
						nj.x = nj.x + recall.x;
						nj.y = nj.y + recall.y;
						nj.z = nj.z + recall.z;
						Matrix3d B = new Matrix3d(Fv1.x, Fv2.x, Fv3.x, Fv1.y, Fv2.y, Fv3.y, Fv1.z, Fv2.z, Fv3.z);
						double bj = B.determinant();
						k = k + bj * bj;
						a1.x = a1.x + nj.x;
						a1.y = a1.y + nj.y;
						a1.z = a1.z + nj.z;
						b.x = b.x + bj;
						H.m00 = H.m00 + nj.x * nj.x;
						H.m11 = H.m11 + nj.y * nj.y;
						H.m22 = H.m22 + nj.z * nj.z;
						H.m01 = H.m01 + nj.x * nj.y;
						H.m12 = H.m12 + nj.y * nj.z;
						H.m20 = H.m20 + nj.x * nj.z;
						c.x = c.x + bj * nj.x;
						c.y = c.y + bj * nj.y;
						c.z = c.z + bj * nj.z;
					}
				}
				H.m10 = H.m01;
				H.m02 = H.m20;
				H.m21 = H.m12;
				H.mul(1.0 / 18.0);
				c.x = c.x / (-18.0);
				c.y = c.y / (-18.0);
				c.z = c.z / (-18.0);
				k = k / 18.0;
				Vector3d h1 = new Vector3d();
				Vector3d h2 = new Vector3d();
				Vector3d h3 = new Vector3d();
				H.getColumn(0, h1);
				H.getColumn(1, h2);
				H.getColumn(2, h3);
				if (Math.abs(a1.x) > Double.MIN_VALUE || Math.abs(a1.y) > Double.MIN_VALUE
						|| Math.abs(a1.z) > Double.MIN_VALUE) {
					nbConstraints++;
					if (Math.abs(b.x) > Double.MIN_VALUE) {
						a1.x = a1.x / b.x;
						a1.y = a1.y / b.x;
						a1.z = a1.z / b.x;
						b.x = 1.0;
					} else
						a1.normalize();
					Z.setColumn(0, a1);
					if (Math.abs(a1.y) < 1e-323 && Math.abs(a1.z) < 1e-323) {
						Z.m01 = 0.0;
						Z.m11 = Math.sqrt(2.0);
						Z.m21 = Math.sqrt(2.0);
					} else if (Math.abs(a1.z) < 1e-323 && Math.abs(a1.x) < 1e-323) {
						Z.m01 = Math.sqrt(2.0);
						Z.m11 = 0.0;
						Z.m21 = Math.sqrt(2.0);
					} else if (Math.abs(a1.x) < 1e-323 && Math.abs(a1.y) < 1e-323) {
						Z.m01 = Math.sqrt(2.0);
						Z.m11 = Math.sqrt(2.0);
						Z.m21 = 0.0;
					} else if (Math.abs(a1.x) < 1e-323) {
						Z.m01 = 1.0;
						Z.m11 = 0;
						Z.m21 = 0;
					} else if (Math.abs(a1.y) < 1e-323) {
						Z.m01 = 0;
						Z.m11 = 1.0;
						Z.m21 = 0;
					} else if (Math.abs(a1.z) < 1e-323) {
						Z.m01 = 0;
						Z.m11 = 0;
						Z.m21 = 1.0;
					} else {
						Z.m01 = 0.0;
						Z.m11 = 1.0;
						Z.m21 = -a1.y / a1.z;
					}
					recall.cross(a1, new Vector3d(Z.m01, Z.m11, Z.m21));
					recall.normalize();
					Z.m02 = recall.x;
					Z.m12 = recall.y;
					Z.m22 = recall.z;
					Matrix3d invZ = new Matrix3d();
					invZ.invert(Z);
					Vector3d z1 = new Vector3d();
					Vector3d z2 = new Vector3d();
					invZ.getRow(1, z1);
					invZ.getRow(2, z2);
					a2.x = z1.dot(h1);
					a2.y = z1.dot(h2);
					a2.z = z1.dot(h3);
					b.y = -z1.dot(c);
					if (Math.pow(a1.dot(a2), 2.0) < a1.lengthSquared() * a2.lengthSquared()
							* Math.pow(Math.cos(Math.toRadians(1.0)), 2.0)) {
						nbConstraints++;
						if (Math.abs(b.y) > Double.MIN_VALUE) {
							a2.x = a2.x / b.y;
							a2.y = a2.y / b.y;
							a2.z = a2.z / b.y;
							b.y = 1.0;
						} else
							a2.normalize();
					}
					a3.x = z2.dot(h1);
					a3.y = z2.dot(h2);
					a3.z = z2.dot(h3);
					b.z = -z2.dot(c);
					recall.cross(a1, a2);
					if (Math.pow(recall.dot(a3), 2.0) > recall.lengthSquared() * a3.lengthSquared()
							* Math.pow(Math.sin(Math.toRadians(1.0)), 2.0)) {
						nbConstraints++;
						if (Math.abs(b.z) > Double.MIN_VALUE) {
							a3.x = a3.x / b.z;
							a3.y = a3.y / b.z;
							a3.z = a3.z / b.z;
							b.z = 1.0;
						} else
							a3.normalize();
					}
					A.setRow(0, a1);
					A.setRow(1, a2);
					A.setRow(2, a3);
				}
				double detA = A.determinant();
				// Results overwrite index i in place, keeping targets and weights aligned with
				// edges.
				if (nbConstraints >= 3 && !(Math.abs(detA) < 1e-323)) {
					Matrix3d invA = new Matrix3d();
					invA.invert(A);
					invA.getRow(0, recall);
					double vx = recall.dot(b);
					invA.getRow(1, recall);
					double vy = recall.dot(b);
					invA.getRow(2, recall);
					double vz = recall.dot(b);
					this.targets.set(i, new Vertex(new Point3d(vx, vy, vz)));
					double Cv = 1.0;
					double fV = 0.0;
					Vector3d Vi = new Vector3d(vx, vy, vz);
					H.getRow(0, recall);
					fV = fV + Vi.x * recall.dot(Vi);
					H.getRow(1, recall);
					fV = fV + Vi.y * recall.dot(Vi);
					H.getRow(2, recall);
					fV = fV + Vi.z * recall.dot(Vi);
					fV = fV / 2.0;
					fV = fV + c.dot(Vi);
					fV = fV + k / 2.0;
					this.weights.set(i, Cv * fV);
				} else {
					// If the merged neighbourhood no longer gives three accepted constraints, the
					// edge is taken out of selection.
					this.targets.set(i, null);
					this.weights.set(i, Double.MAX_VALUE);
				}
			}
		}
		// Incremented last because every Op list written above is indexed by the count before the
		// increment; the next update therefore starts new sublists in fupdatePos and fupdateList.
		Op.nbOperations++;
	}
}
