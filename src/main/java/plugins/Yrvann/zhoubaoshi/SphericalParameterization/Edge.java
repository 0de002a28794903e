package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

/**
 * An undirected mesh edge between two vertex indices.
 */
public class Edge {

	/**
	 * Undirected: a lookup has to try both orders, as edgeIndex in the test does.
	 */
	public int v1;
	public int v2;

	public Edge(int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
}
