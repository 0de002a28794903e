package plugins.Yrvann.zhoubaoshi.SphericalParameterization;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import plugins.adufour.activemeshes.mesh.Face;

/**
 * The record of all edge contractions, one entry per operation in each list: the merged pair
 * (vA survives, vB is removed), the rewritten faces with their old corners, and the face and
 * barycentric coordinates where each old position falls in the new one-ring. Faces that collapse
 * are gathered in deadFaces.
 */
public class SplitOperations {

	/**
	 * Each per-operation list has this many entries; deadFaces instead grows by two per
	 * contraction.
	 */
	public int nbOperations;
	public ArrayList<Integer> vAlist;
	public ArrayList<Integer> vBlist;
	/**
	 * Dead faces stay in Mesh.faces under their old index, so readers have to skip the ones listed
	 * here.
	 */
	public ArrayList<Integer> deadFaces;
	/**
	 * Indices of the faces rewritten in each operation, parallel to fupdateList, which holds those
	 * faces as they were before vB was replaced by vA.
	 */
	public ArrayList<ArrayList<Integer>> fupdatePos;
	public ArrayList<ArrayList<Face>> fupdateList;
	public ArrayList<Integer> vAfaceList;
	public ArrayList<Vector3d> vAparamList;
	public ArrayList<Integer> vBfaceList;
	public ArrayList<Vector3d> vBparamList;

	public SplitOperations() {
		this.nbOperations = 0;
		this.vAlist = new ArrayList<Integer>();
		this.vBlist = new ArrayList<Integer>();
		this.deadFaces = new ArrayList<Integer>();
		this.fupdatePos = new ArrayList<ArrayList<Integer>>();
		this.fupdateList = new ArrayList<ArrayList<Face>>();
		this.vAfaceList = new ArrayList<Integer>();
		this.vAparamList = new ArrayList<Vector3d>();
		this.vBfaceList = new ArrayList<Integer>();
		this.vBparamList = new ArrayList<Vector3d>();
	}
}
