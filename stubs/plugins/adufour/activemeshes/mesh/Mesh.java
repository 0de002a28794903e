// Stand-in for the Active Meshes plug-in's triangle mesh, which no registry serves: a vertex
// list and a face list that holds indices into it.
package plugins.adufour.activemeshes.mesh;

import java.util.ArrayList;

public class Mesh {

	public ArrayList<Vertex> vertices;
	public ArrayList<Face> faces;

	public Mesh() {
		this.vertices = new ArrayList<Vertex>();
		this.faces = new ArrayList<Face>();
	}
}
