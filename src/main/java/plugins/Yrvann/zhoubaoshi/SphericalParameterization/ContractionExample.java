/*
 * Builds a regular icosahedron and contracts it edge by edge with WeightedEdge, recording each
 * step in a SplitOperations, until four live vertices remain. init runs once to list and cost the
 * edges, then update is called in a loop with the same mesh and record. Contracted vertices are
 * left in the vertex list as null slots, so the loop counts the non-null entries after each call.
 * The printout takes the pair from the newest entry of the record.
 */
package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

import javax.vecmath.Point3d;

import plugins.adufour.activemeshes.mesh.Face;
import plugins.adufour.activemeshes.mesh.Mesh;
import plugins.adufour.activemeshes.mesh.Vertex;

/**
 * Does the caller's part: contracts a closed genus-0 mesh, an icosahedron, edge by edge until four
 * vertices remain, printing each merged pair.
 */
public class ContractionExample {

	/**
	 * A regular icosahedron of edge length 2, its faces turned outward.
	 */
	public static Mesh icosahedron() {
		// t is the golden ratio, and each corner is a cyclic permutation of (0, ±1, ±t), so
		// neighbours such as corner 0 (-1, t, 0) and corner 1 (1, t, 0) lie 2 apart.
		double t = (1.0 + Math.sqrt(5.0)) / 2.0;
		double[][] corners = { { -1, t, 0 }, { 1, t, 0 }, { -1, -t, 0 }, { 1, -t, 0 }, { 0, -1, t }, { 0, 1, t },
				{ 0, -1, -t }, { 0, 1, -t }, { t, 0, -1 }, { t, 0, 1 }, { -t, 0, -1 }, { -t, 0, 1 } };
		// Each triple indexes corners; 12 vertices and 20 faces give 30 edges, and 12 − 30 + 20 =
		// 2.
		int[][] faces = { { 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 }, { 1, 5, 9 },
				{ 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 }, { 3, 9, 4 }, { 3, 4, 2 }, { 3, 2, 6 },
				{ 3, 6, 8 }, { 3, 8, 9 }, { 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 }, { 9, 8, 1 } };
		Mesh Mp = new Mesh();
		for (int i = 0; i < corners.length; i++)
			Mp.vertices.add(new Vertex(new Point3d(corners[i])));
		for (int i = 0; i < faces.length; i++)
			Mp.faces.add(new Face(faces[i][0], faces[i][1], faces[i][2]));
		return Mp;
	}

	public static void main(String[] args) {
		Mesh Mp = icosahedron();
		WeightedEdge WE = new WeightedEdge();
		WE.init(Mp);
		System.out.println("edges after init: " + WE.edges.size());
		SplitOperations Op = new SplitOperations();
		int verticesLeft = Mp.vertices.size();
		// Four vertices is a tetrahedron, the smallest closed triangle mesh of genus 0.
		while (verticesLeft > 4) {
			WE.update(Mp, Op);
			// The list never shrinks because a removed vertex becomes null, so size() would stay
			// 12 and the loop would not end.
			verticesLeft = 0;
			for (int i = 0; i < Mp.vertices.size(); i++) {
				if (Mp.vertices.get(i) != null)
					verticesLeft++;
			}
			// The newest record sits at nbOperations − 1, since each contraction appends one
			// entry.
			System.out.println("merged " + Op.vBlist.get(Op.nbOperations - 1) + " into "
					+ Op.vAlist.get(Op.nbOperations - 1) + ", vertices left: " + verticesLeft);
		}
	}
}
