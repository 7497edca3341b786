package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/*
Dearomatizes a molecule graph.
createAll(MoleculeGraph graph) generates candidate dearomatized structures into the oMol array:
one for each key aromatic bond, and two for key bonds that can be set either single or double.
The methods return false if the bonds of some aromatic atoms could not be set.
*/

public class DearomatizePlus {
	MoleculeGraph mol;
	Molecule oMol[];
	MolAtom atomArray[];
	int cHtab[][];
	int bHtab[][];
	/**
	 * Holds the bond order being built for each slot of cHtab. EMPTY marks an unset aromatic bond;
	 * otherwise the slot holds 1 or 2, and hydrogen slots hold FIXED, which equals 1. Every write
	 * to an aromatic bond is mirrored into the partner atom's slot so both ends agree.
	 */
	int newbHtab[][];
	int fixed[]; // FIXED if all bonds of the atom are set
	/**
	 * expectedBC[i][0] is the number of single and expectedBC[i][1] the number of double aromatic
	 * bonds atom i must end with. For example, {1,1} is a ring carbon with two aromatic neighbours
	 * and {2,1} one with three. isBondSettingCorrect compares the final bonds against exactly
	 * these counts.
	 */
	int expectedBC[][];
	int DearaFailed[]; // if dearomatize failed
	int fAraIsland[]; // island index of aromatic atoms, UNKNOWN if unassigned
	int expectedPieC[];
	boolean spiroArA[];
	boolean tArA[];
	int islandPieC[];
	int crossArA[];
	int atomCount;
	int aCount; // number of aromatic atoms
	int fixingCount; // number of fixed atoms of aromatic
	boolean fixingFlag;
	int AraOxNb; // aromatic Oxide Neighbour
	int araAtom[]; // 1 - araAtom
	int rings[][];
	boolean huckelCheck = false;
	int islandCount;
	int actPieCount;
	boolean missedAra;
	final int EMPTY =-100; // aromatic bond value not set yet
	/**
	 * FIXED doubles as the single-bond order: setFixableSingleAraBond passes FIXED for single and
	 * FIXED+1 for double.
	 */
	final int FIXED=1;
	final int FAILED = 1;
	final int UNKNOWN=-1;
	final int KNOWN = 1;

	boolean UNKNOWN_ATOM;
	Boolean DEARA_FLAG;
	int dist[];
	int sphere[];
	int sphereSize;
	boolean repeat;
	int repeatCount=0;
    MolBond keyb[];
	int keyBtype[]; /* keyBtype = type of the key aromatic bond
		between two key atoms.
		(3 if both atoms expect single and double bonds, 2 if both expect double bonds, 1 otherwise)
	*/

	public boolean dearomatize(MoleculeGraph graph) {
		// rings is not loaded here, because only the Huckel check and setKeyBonds read it and
		// neither runs on this path.
		setMolecule(graph);
		return dearomatizePlus();
	}
	
	/**
	 * Runs with huckelCheck set so that initDearoma also validates islands. setRings must run
	 * first because the check reads rings. The result is DEARA_FLAG.
	 */
	public boolean huckelCheck(MoleculeGraph graph) {
		setMolecule(graph);
		setRings();
		huckelCheck=true;
		dearomatizePlus();
		huckelCheck=false;
		return DEARA_FLAG;
	}
	
	// creates the dearomatized candidate structures into oMol
	
	public boolean createAll(MoleculeGraph graph) {
		// Builds K+N candidates, one per key bond plus a second for each type-3 key bond, which is
		// tried once double and once single. The result is the AND of all fill results, and bond
		// orders are written only into the clones.
		setMolecule(graph);
		setRings();
		initDearoma();
		if(aCount==0) return DEARA_FLAG;
		setKeyBonds();
		Molecule mol= (Molecule)graph;
		int K=0,N=0;
		// setKeyBonds fills keyb from index 0, so the non-null entries form a prefix of length K.
		for (int i = 0; i < keyb.length; i++)// count the key bonds found
			if (keyb[i] != null) K++;
		for (int i = 0; i < keyb.length; i++)// count key bonds of type 3
			if (keyBtype[i] == 3) 
				N++;
		oMol= new Molecule[K+N];// create array of all possible dearoma candidate structures		
		// one clone for each candidate structure
		for (int i = 0; i < K+N; i++) 
			oMol[i]= mol.cloneMoleculeWithDocument();
				
		// j indexes oMol and advances once per key bond plus once more for each type-3 bond, so it
		// keeps step with the K+N clones.
		int i=0,j=0;
		boolean allSet= true;// false if the bonds of some candidate could not be set
		setAgain(i,j);// the first candidate is written into oMol[0], not into the input molecule
		while (i<keyb.length){
			if(keyb[i]!=null){
				if(keyBtype[i]<3){
					allSet&= dearomatizePlus( i, keyBtype[i]);
					printo();
				}else{
					allSet&= dearomatizePlus( i, 2);
					printo();
					j++;
					// The single-bond variant needs a fresh clone: setAgain reloads oMol[j] and
					// recomputes all working arrays, discarding the double-bond state.
					setAgain(i,j);
					allSet&= dearomatizePlus( i, 1);
					printo();			
				}
			}
			i++;
			j++;
			// Prepares the next candidate. setAgain does nothing once i passes the last key bond
			// or reaches a null entry.
			setAgain(i,j);
		}
		return allSet;
	}	
	
	private void printo(){
		Molecule mol= (Molecule)this.mol;
		System.err.println("acount= "+aCount+ "  "+mol.toFormat("smiles"));	
	}
	
	/**
	 * Switches the working molecule to clone j and rebuilds every table. setKeyBonds is rerun so
	 * that keyb holds bonds of this clone, which setPredefinedBond then resolves with mol.indexOf.
	 */
	private void setAgain(int i,int j){
		if(i>=keyb.length) return;
		if(keyb[i]==null) return;
		setMolecule(oMol[j]);
		setRings();
		initDearoma();
		setKeyBonds();
	}
	
	private void setMolecule(MoleculeGraph graph) {
		mol= graph.getGraphUnion();
	}	
	
	private boolean dearomatizePlus() {
		initDearoma();
		if(aCount==0) return DEARA_FLAG;
		setAraBonds();
		return DEARA_FLAG;
	}

	private boolean dearomatizePlus(int i, int Btype) {// dearomatization with predefined key bond type
		// Relies on setAgain having initialised the state for the current clone; unlike
		// dearomatizePlus(), this method does not call initDearoma.
		if(aCount==0) return DEARA_FLAG;
		setPredefinedBond(i,Btype);
		setAraBonds();
		return DEARA_FLAG;
	}

	private void setRings() {
		rings=mol.getSSSR();
	}	
	
	@SuppressWarnings("unused")
	private void print() {
		int a1, a2, b;
		for (int i = 0; i < atomCount; i++) {
			a1 = i;
			for (int j = 0; j < cHtab[a1].length; j++) {
				a2 = cHtab[a1][j];
				b = newbHtab[a1][j];
				System.err.println("a1= " + (a1 + 1) + " " + "a2=" + " "
						+ (a2 + 1) + "  " + b);
			}
		}
	}
	private void initDearoma() {// initializing aromatizing global variables
		atomCount = mol.getAtomCount();
		fixed = new int[atomCount];
		atomArray = mol.getAtomArray();
		spiroArA = new boolean[atomCount];
		tArA = new boolean[atomCount];
		araAtom = new int[atomCount];
		fAraIsland = new int[atomCount];
		for (int i = 0; i < atomCount; i++)
			fAraIsland[i]=-1;// unassigned
		fixingCount = 0;
		DEARA_FLAG = true;
		aCount = 0;
		for (int i = 0; i < atomCount; i++) {
			if (atomArray[i].hasAromaticBond()) {// aromatic bond exists on the atom - aromatic atom
				aCount++;// number of aromatic atoms
				fixed[i]=EMPTY;//EMPTY bond set
				spiroArA[i] = false;// not spiro atom
				tArA[i] = false;
				araAtom[i] = 1;//aromatic atom
			} else
				fixed[i] = FIXED;
		}
		expectedBC = new int[atomCount][2];// for real bond count
		expectedPieC = new int[atomCount];// for sum of real bond count
		if (aCount == 0)
			return;// nothing to dearomatize
		cHtab = mol.createCHtab();
		bHtab = mol.createBHtab();
		newbHtab = new int[atomCount][];
		crossArA = new int[atomCount];
		for (int i = 0; i < atomCount; i++)
			if (araAtom[i] == 1)
				setCrossAraAtom(i);
		int a1, a2;
		int b = 0;
		boolean bareBonds;
		bareBonds=false;// no aromatic bond found yet
		for (int i = 0; i < atomCount; i++) {
			a1 = i;
			newbHtab[a1] = new int[cHtab[a1].length];
			for (int j = 0; j < cHtab[a1].length; j++) {
				a2 = cHtab[a1][j];
				// Neighbour indices outside 0..atomCount-1 stand for hydrogens. Their slot is
				// FIXED, which reads as a single bond and keeps isFixedAtom from waiting on it.
				if ((a2 < atomCount) & (a2 >= 0))// exclude connected hydrogens
				{// if atom2 is not connected bond2 value =1
					b = mol.getBond(bHtab[a1][a2]).getType();
					// Type 4 is the aromatic bond type. Only these slots start EMPTY, so EMPTY
					// always means an unset aromatic bond.
					if (b == 4) {
						newbHtab[a1][j] = EMPTY;// aromatic bonds
						bareBonds = true;
					} else
						newbHtab[a1][j] = b;// single or double
				}
				else {//hydrogen bond	
					newbHtab[a1][j] = FIXED;//single bond
				}	
			}
		}
		if (!bareBonds){
			return;// no aromatic bond exists
		}
		setExpectedAraBondCount();
		if(huckelCheck)
			if(!checkHuckelRule())
				return;
	}
	/**
	 * Groups aromatic atoms into islands connected by aromatic bonds. An island passes if its
	 * summed expectedPieC is 4n+2 (six atoms contributing 1 each give 6), or if every SSSR ring
	 * lying wholly inside it passes. Passing islands are reset to UNKNOWN; atoms left with an
	 * island index make setBonds clear DEARA_FLAG.
	 */
	private boolean checkHuckelRule(){
	    islandCount= 0;
	    int X[]= new int[aCount/3];
	    int rootAtom;
	    boolean errorf;
	    
		for (int i=0;i<atomCount;i++){
		   if(!isArA(i)) continue;
		   rootAtom= i;
           if(fAraIsland[rootAtom]!=UNKNOWN) continue; 
		   actPieCount=0;
		   setFogyIsland(rootAtom,islandCount);
		   errorf=false; // valid bond setting for Huckel check
		   // An island also fails if one of its atoms is in no ring or has fewer than two aromatic
		   // neighbours.
		   if(!isAraSystem(islandCount)) errorf= true;
		   else if((actPieCount%4)==2) ;
		   else if(!isHuckelRuleSatisFied(islandCount))errorf=true;	
		   if(!errorf)
			   X[islandCount]= KNOWN;
		   islandCount++;
		}
		
		for (int i=0;i<islandCount;i++){
		   if(X[i]==KNOWN)	   
			   for (int j=0;j<atomCount;j++) 
	         	  if(fAraIsland[j]==i)fAraIsland[j]= UNKNOWN;//unknown
		}   
	  return true;
	}
	/**
	 * A key bond joins two non-cross aromatic atoms that both expect a double bond and that no
	 * earlier key bond uses. Both atoms are marked before the ring test, so a pair whose first
	 * atom lies only in five-membered SSSR rings is consumed without producing a key bond. Each
	 * key bond uses two atoms, so at most aCount/2 entries of keyb are filled.
	 */
	private void setKeyBonds() {//source bond setting for dearoma	
		int icount= 0;
		keyb= new MolBond[aCount];
		keyBtype= new int[aCount];
		boolean X[]= new boolean[atomCount];
		for (int i=0;i<atomCount;i++)
			X[i]= false;
		
		for (int i=0;i<atomCount;i++){
			if(!isArA(i)) continue;
			if(X[i]) continue;
			if(crossArA[i]==1) continue;
			if(expectedBC[i][1]==0) continue;
			for(int j=0;j<cHtab[i].length;j++){
				int k= cHtab[i][j];
				if(!isArA(k)) continue;
				if(X[k]) continue;
				MolBond bond= mol.getBond(bHtab[i][k]);
				if(bond.getType()!=MolBond.AROMATIC) continue;//aromatic bond
			    if(crossArA[k]==1) continue;
		   	    if(expectedBC[k][1]==0) continue;
		   	    X[i]= true;
		   	    X[k]= true;
		   	    if (!isRightRing(i))continue;
		   	    keyb[icount]= bond;//source bond for dearoma generating algorithm
		   	    keyBtype[icount]=getKeyBtype(i,k);//type of the source bond
		   	    icount++;
			}	
		}//for-i		
	}//private void setKeyBonds()
	
	private boolean isCrossRight(int i,int k) {
		// returns true if i, k are both cross or not 
		if((crossArA[i]==1)&(crossArA[k]==1)) return true;	
		if(crossArA[i]==1) return false;	
		if(crossArA[k]==1) return false;	
		// both i, k bears no plus bond
		return true;
	}	
	
	/**
	 * Example: two atoms each expecting {1,1} give 3 and yield two candidates, while {1,1} next to
	 * {0,1} gives 2. setKeyBonds passes only atoms whose double count is non-zero, so from there
	 * the result is always 2 or 3.
	 */
	private int getKeyBtype(int i,int k) {
		//Determining key bond type: 3 if both atoms expect single and double bonds, 2 if both expect double bonds, otherwise 1
		boolean drule= false;
		boolean srule= false;
		if((expectedBC[i][1]!=0) & (expectedBC[k][1]!=0)){
			drule= true;
		}
		if((expectedBC[i][0]!=0) & (expectedBC[k][0]!=0)){
			srule= true;
		}
		if((drule)&(srule)) return 3;
		if(drule) return 2;
		if(srule) return 1;
		return 1;
	}
	private boolean isRightRing(int atom){
		// true if the atom belongs to a ring that is not five-membered
		
		for (int i=0;i<rings.length;i++)
			for (int j=0;j<rings[i].length;j++)
				if((rings[i][j]==atom)&(rings[i].length!=5)) return true;
		return false;		
	}
	
	private boolean isAraSystem(int island){
		for (int i =0;i<atomCount;i++){
			if(fAraIsland[i]==island)//belongs to the examined island
				if(!isInRing(i)) return false;
				else {// checks whether there are at lest two neighbours
					int sum=0;
					for(int j=0;j< cHtab[i].length;j++){
						int p= cHtab[i][j];
						if(p>= atomCount) continue;//single
						if(!isArA(p)) continue;
						sum++;
					}//for
					if(sum<2)return false;//only one neighbour
				}	
		}//for
		return true;
	}

	private boolean isInRing(int atom){
		//checks atom belongs to a ring of the molecule 
		for (int i=0;i<rings.length;i++)
			for (int j=0;j<rings[i].length;j++)
				if(rings[i][j]==atom)return true;
		return false;		
	}
	
	private boolean isHuckelRuleSatisFied(int island){
		//checks  whether there is a ring in the molecule, where all atoms belong to the
		// examined island andexpected plus bond sum  in the ring satisfies Huckel rule.
		int sum, count;
		for (int i=0;i<rings.length;i++){
			sum=0;
			count=0;
			for (int j=0;j<rings[i].length;j++){
				int k= rings[i][j];
				if(fAraIsland[k]==island){
					count++;
					sum+=expectedPieC[k];
				}
			}//for
			if(count==rings[i].length){
				if((sum%4)!=2) return false;
			}				
		}//for
		return true;
	}	
	
	/**
	 * Fills expectedBC and expectedPieC from element, charge, slot count noConH (hydrogens
	 * included) and the number of aromatic bonds. The second switch runs only when the first left
	 * no single-bond count, and its default flags UNKNOWN_ATOM.
	 */
	private void setExpectedAraBondCount() {		
		int atno,charge;
		UNKNOWN_ATOM=false;
		for (int i = 0; i < atomCount; i++) {
			if (!isArA(i))
				continue;
			atno = atomArray[i].getAtno();
			charge = atomArray[i].getCharge();
            int noConH= cHtab[i].length; // number of connected H-s and skeletal bond neighbours
			switch (atno) {
			case 7://N
				if (charge == 0) {
					if (noConH == 3 ) {
						int v= getAraNbCount(i);
						if(v==3){// all connected skeletal bonds are aromatic
                            expectedBC[i][0] = 3;  
                            expectedPieC[i] = 2;
						}
						else {
							if(!isArAOxideLike(i)){		
								expectedBC[i][0] = 2;
								expectedPieC[i] = 2;
							}	
						}
					}	
					else {if (noConH == 2) {
							if (isRadical(i)) {
								expectedBC[i][0] = 2;
								expectedPieC[i] = 2;
							}
						} 
						else {if (noConH == 4) {
								int v= getAraNbCount(i);
								if(v==3) {
									expectedBC[i][0] = 3;
									expectedPieC[i] = 2;
								}
								else {
									if(v==2){
										if(isImpHGiven(i)){
										 expectedBC[i][0] = 2;
										 expectedPieC[i] = 2;
										}
									}	
								}																
							}							
						}
					}
				}//	if charge==0
				else {
					if (charge == -1) {
						if (noConH == 2 ) {
							if (!isRadical(i)) {
								expectedBC[i][0] = 2;
								expectedPieC[i] = 2;
							}
						}
					} else if (charge == 1) {
					  if (isArAOxideLike(i)) {
						expectedBC[i][0] = 2;
						expectedPieC[i] = 0;
					  }
					}
				}
				break;
			case 52: // Te		
			case 34: // Se			
				if (charge== 0) {
					if (noConH == 2) {
						int v= getAraNbCount(i);
						if(v==2){
							 expectedBC[i][0] = 2;
							 expectedPieC[i] = 2;
						}
						else{
							 expectedBC[i][0] = 1;
							 expectedPieC[i] = 0;
						}	 	
					}	
					else {if (noConH == 4) {
						int v= getAraNbCount(i);
						if(v==3) {
							 expectedBC[i][0] = 3;
							 expectedPieC[i] = 2;
						}
						else if(v==4) {
							 expectedBC[i][0] = 4;
							 expectedPieC[i] = 2;
						}
						}	 	
					  }
				}
				break;
			case 33: // As
				if (charge == 0){
					if (noConH == 4) {
						if(getAraNbCount(i)==3){	
								 expectedBC[i][0] = 3;
								 expectedPieC[i] = 2;
						}
					}			
				}
				break;	
			case 16: //S						
				if (charge == 0) {
					if (noConH == 2){
						int v= getAraNbCount(i);
						if(v==2) {
							if (!isRadical(i)) {
								 expectedBC[i][0] = 2;
								 expectedPieC[i] = 2;
							}
						}
						else  {
							 expectedBC[i][0] = 1;
							 expectedPieC[i] = 0;
						}	 
					}
				}
				break;
			case 15: // P
				if (noConH == 5) {	
						expectedBC[i][0] = 4;	
						expectedBC[i][1] =0;
						expectedPieC[i] = 0;										
				} else if(noConH == 3){	
					 int v= getAraNbCount(i);
					 if(v==3) {
					   expectedBC[i][0] = 3;
					   expectedPieC[i] = 2;
					 }	
					 else	   
					   if (!isArAOxideLike(i)){		
						 expectedBC[i][0] = 2;
						 expectedPieC[i] = 2;
					   }
				}
				break;
			case 5: // B					
				if (charge == 0) {
					if (noConH == 3) {
						int v= getAraNbCount(i);					
						
					    if(v==3) {
							 expectedBC[i][0] = 3;
							 expectedPieC[i] = 0;
						 }
						 else{ 
							 expectedBC[i][0] = 2;
							 expectedPieC[i] = 0;
						 } 							
					}
				}
				break;
			case 8: // O
				if (charge== 0) {
					if (noConH == 2) {
						int v= getAraNbCount(i);
						if(v==2) {
								 expectedBC[i][0] = 2;
								 expectedPieC[i] = 2;
						 }
						 else{   				   
							  	expectedBC[i][0] = 1;
								expectedPieC[i] = 0;						  	
						 }	 
					} 
					else if(noConH ==1)  {	
							expectedBC[i][0] = 0;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
				    }
				}
				break;
			case 14 :// Si - like C
			case 6: // C
				if (charge == -1) {				
					if(noConH==3){
					  int v= getAraNbCount(i);
					  if(v==3){
						expectedBC[i][0] = 3;	  
						expectedPieC[i] = 2;
					  }
					  else{
					      expectedBC[i][0] = 2;
						  expectedPieC[i] = 2;
					  }
					}	
				}
				else{
			      if(charge==1){
						if(noConH==3){
							int v= getAraNbCount(i);
							if(v==3){
								expectedBC[i][0]= 3;
								expectedPieC[i]= 0;
							}
							else{
								expectedBC[i][0]= 2;
								expectedPieC[i]= 0;
							}
						}
				  } else if(charge==0){
					   if(noConH==3){ 
						if(isArAOxideLike(i)){			 
						 if(getAraNbCount(i)==2)
						   expectedBC[i][0] = 2;
						 else
						   expectedBC[i][0]= 1;
						    	
						 // AraOxNb is set as a side effect of the isArAOxideLike call above, so
						 // this read depends on that call having just returned true.
						 if(mol.getAtom(AraOxNb).getAtno()==6 ) // carbon neighbour
							expectedPieC[i] = 1;
						 else
							expectedPieC[i] = 0;
					    }	
					   }
			       }
		        }					
				break;
			}//switch
	
			if (expectedBC[i][0] == 0) {
				switch (atno) {
				case 112:// Cn like C
				case 14:// Si like C
				case 6:
					if (charge == -1) {
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					} else if (charge == 1) {
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					} else if (charge == 0) {
						// Example: a neutral ring carbon with three aromatic bonds expects two
						// single and one double, and with two aromatic bonds it expects one of
						// each.
						int v= getAraNbCount(i);
						if (v==3) {
							expectedBC[i][0] = 2;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
						else if (v==1) {
							if (isArAOxideLike(i)) {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 0;
								expectedPieC[i] = 0;
							}
							else if (noConH == 4) {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 0;
								expectedPieC[i] = 0;
							}
							else {
								expectedBC[i][0] = 0;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
						}
						else if (v<3 && !isArAOxideLike(i)) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					}
					break;
				case 16:
					if (charge == 1) {
						int v= getAraNbCount(i);
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
						  else {
							if (noConH == 3 && v==2) {
								expectedBC[i][0] = 2;
								expectedPieC[i] = 2;
							} else if (noConH == 3 && v==3) {
								expectedBC[i][0] = 3;
								expectedPieC[i] = 0;
							}
						}		
					} else if (charge == 0) {
							int v= getAraNbCount(i);
						    if (v==3) {
								expectedBC[i][0] = 2;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
							else  if (noConH == 3 && isArAOxideLike(i)) {
								expectedBC[i][0] = 2;
								expectedPieC[i] = 2;
							}
							else if (noConH == 4 && isArAOxideLike(i)) {
								expectedBC[i][0] = 2;
								expectedPieC[i] = 0;
							} else if (v==2 && noConH == 3) {
									expectedBC[i][0] = 1;
									expectedBC[i][1] = 1;
									expectedPieC[i] = 1;
							  }
								else if (isRadical(i) && v==2 && noConH == 2) {
									expectedBC[i][0] = 1;
									expectedBC[i][1] = 1;
									expectedPieC[i] = 1;
								}
				  }
				  break;
				case 8:// O
					if (charge == 1) {
						if (noConH == 2){
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}	
					}
					break;
				case 7:
					if (charge == 0) {
						if (noConH == 2) {
							int v= getAraNbCount(i);	
							if(v==1){
								expectedBC[i][0] = 0;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}	
                            else {
                                expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
						} else if (noConH == 3) {
							if (isArAOxideLike(i)) {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}		                    
						} else if (noConH == 4) {
							int v= getAraNbCount(i);
							if(v==3){
								 expectedBC[i][0] = 2;
								 expectedBC[i][1] = 1;
								 expectedPieC[i] = 1;
							}else if(v<3){
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}	
					    }
					}
					else {if (charge == 1)	{
						    if (noConH == 3) {	
								int v= getAraNbCount(i);
								if(v==1){
									expectedBC[i][0] = 0;
									expectedBC[i][1] = 1;
									expectedPieC[i] = 1;
								}	
								else if(v==3){
									expectedBC[i][0] = 2;
									expectedBC[i][1] = 1;
									expectedPieC[i] = 1;
								}else{
										expectedBC[i][0] = 1;
										expectedBC[i][1] = 1;
										expectedPieC[i] = 1;
								}
							 }
					      }else if(charge==-1){
							    if(noConH == 2){			    	 
				                 if(isRadical(i)) {
									 expectedBC[i][0] = 1;
									 expectedBC[i][1] = 1;
									 expectedPieC[i] = 1;
				     	         }
							    }	
                         }
                 }
                 break;
				case 34:
				case 52:
					if (charge == 1) {
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					} else if (charge == 0) {
						if (noConH == 3) {
							if(getAraNbCount(i)==3){
								expectedBC[i][0] = 2;
								expectedBC[i][1] = 1; 
								expectedPieC[i] = 1;
							}	
							else {	
							 expectedBC[i][0] = 1;
							 expectedBC[i][1] = 1;
							 expectedPieC[i] = 1;
							}
						}
					}
					break;
				case 5:// boron
					if (charge == 0) {
						if (noConH == 2) {
							expectedBC[i][0]= 1;
							expectedBC[i][1]= 1;
							expectedPieC[i] = 1;
						}
					}  
				    else if (charge == -1) {
				    	if(noConH == 3){				    		 	 
				    	    int v= getAraNbCount(i);
				    	    if(v==3) {
				    	      expectedBC[i][0] = 2;
				    	      expectedBC[i][1] = 1;
				    	    }
				    	    else {
				    	      expectedBC[i][0] = 1;
				    	      expectedBC[i][1] = 1;
				     	      expectedPieC[i] = 1;
				    	    }
				    	}
				    }	
				    break;	      
				case 33: // Arsen
					if (charge == 0){
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					   else  {if(noConH == 3) { if(isArAOxideLike(i)){
						                          expectedBC[i][0]=1;
				                                  expectedBC[i][1]=1;
				    	 	                      expectedPieC[i] = 1;
				                              }	 
					     }else if(noConH == 4){ 
					    	                     if(getAraNbCount(i)==2) {
								                   expectedBC[i][0]=1;
				                                   expectedBC[i][1]=1;
				    	 	                       expectedPieC[i] = 1;								
							                     }	 
					    }
					   }	
					}
					else if (charge == 1) {
						if (noConH == 3) {
							if(getAraNbCount(i)==3){
								expectedBC[i][0] = 2;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
							else {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
						}
					}
					else if (charge == -1) {
						if (noConH == 3 && getAraNbCount(i)==2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					}
					break;
				case 15: // P
					if (charge == 0){					
						if (noConH == 2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						} 
						else if (noConH == 3) {
							if (isArAOxideLike(i)) {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
						} 
						else if (noConH == 4) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						} 
					}
					else if (charge == 1) {
						if (noConH == 3) {
							if(getAraNbCount(i)==3){
								expectedBC[i][0] = 2;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
							else {
								expectedBC[i][0] = 1;
								expectedBC[i][1] = 1;
								expectedPieC[i] = 1;
							}
						}
					}
					else if (charge == -1) {
						if (noConH == 3 && getAraNbCount(i)==2) {
							expectedBC[i][0] = 1;
							expectedBC[i][1] = 1;
							expectedPieC[i] = 1;
						}
					}
					break;
				default:
					UNKNOWN_ATOM = true;// unknown atom type
				}//switch
			}// if(expectedBC[i][0]==0)
		}//	for (int i = 0; i < atomCount; i++)
		return;//setExpectedAraBondCount()
	}

	/**
	 * Handles one atom per call and returns as soon as an atom becomes fully set, so callers
	 * repeat it to fix more.
	 */
	private boolean setFixableSingleAraBond() {/*
		 * sets the bonds of aromatic atoms that expect only single or only double
		 * aromatic bonds; returns true as soon as an atom becomes fixed
		 */
		fixingFlag=false;
		for (int i = 0; i < atomCount; i++) {
			if (isArA(i) & fixed[i] != FIXED) {
				if ((expectedBC[i][0] != 0) && (expectedBC[i][1] == 0)){
					setSingleOrDoubleBond(i, expectedBC[i][0],FIXED);//single bond setting only
				}
				else if ((expectedBC[i][0] == 0) && (expectedBC[i][1] != 0)){
					setSingleOrDoubleBond(i, expectedBC[i][1],FIXED+1);//double bond setting only
				}	
				if(isFixedAtom(i)){
					fixed[i]= FIXED;//no more empty bonds found
					fixingFlag=true;
                    fixingCount++;
					return true;
				}	
			}
		}
		return false;		
	}

	/**
	 * Btype 2 sets the key bond double and 1 sets it single; any other value leaves it to the fill
	 * rules.
	 */
	private void setPredefinedBond(int i,int Btype) {
		//setting aromatic ether source bond as single or double, if it is possible
		 fixingFlag=false;
		int a1,a2;
		MolAtom atom= keyb[i].getAtom1();
		MolAtom atom2= keyb[i].getAtom2();
		a1= mol.indexOf(atom);
		a2= mol.indexOf(atom2);
		System.err.println(i+"  a1="+a1+" a2="+a2);
		if(Btype==2)
		   setPreBond(a1,a2,2);//double bond setting of the source bond
		else
		   if(Btype==1)
			  setPreBond( a1,a2,1);//single bond setting of the source bond   
	}
	
	private void setFixableDoubleAraBonds() {
		/* for a cross aromatic atom with three neighbours: if two aromatic
		 * neighbours expect only single bonds, the aromatic bond to the other
		 * aromatic neighbour is set double
		 */
		int p, sCount, j, l, k;
		for (int i = 0; i < atomCount; i++) {
			if(crossArA[i]==1&&expectedBC[i][0]!=0&&expectedBC[i][1]!=0){	
			if(cHtab[i].length==3){//degree= 3
			p=-1;
			sCount=0;
			for(j=0;j<cHtab[i].length;j++){
				k=cHtab[i][j];
				if(k>=atomCount|| k<0) continue;	
				if(!isArA(k)) continue;
				if((expectedBC[k][0]!=0)&&(expectedBC[k][1]== 0)){
					if(mol.getBond(bHtab[k][i]).getType()==4) sCount++;
				}else{ 
					if(mol.getBond(bHtab[k][i]).getType()==4)
					  p=k;	
				}
			}		
			if(sCount==2&&p!=-1){
			 l=getIndex(i,p);	
			 newbHtab[i][l]=2;		
			 l=getIndex(p,i);
		     newbHtab[p][l]=2;		
	        }
			}
			}
		}	
	}

	private boolean isImpHGiven(int i) {
		// true if a neighbour of the atom is an implicit hydrogen
		for (int k = 0; k < cHtab[i].length; k++)
			if (cHtab[i][k] >= atomCount)
				return true;
		return false;
	}
	
	private boolean isRadical(int i) {
		if(atomArray[i].getRadical()!=0) {
			return true;
		}	
		return false;
	}
	
	/**
	 * For atoms expecting one double and no single bond, the bond to the aromatic neighbour
	 * becomes double unless the atom's double count is already met. In that case it becomes
	 * single, and the expected counts are rewritten to {1,0} so the final check accepts it.
	 */
	private void setFixableTerminalBond() {
        // sets the bond of an atom expecting one double bond to its aromatic neighbour
		int j,i,k,l;
		for (i = 0; i < atomCount; i++) {
		  if(fixed[i]==FIXED) continue;//fix atom i
		  if(!isArA(i)) continue;
		  if(expectedBC[i][0]==0&&expectedBC[i][1]==1){
			k= getAraNbInd(i);
			if(k==-1) continue; 
			if(isCrossAraEnding(i)) continue;
			  j= cHtab[i][k];
			  if(isNbCorrect(i)){
				newbHtab[i][k]=2;// set double	
			    j= cHtab[i][k];
			    l= getIndex(j,i);
			    newbHtab[j][l]=2;
			    fixingFlag=true;
				fixed[i]=FIXED;
				expectedBC[i][0]=0;
				expectedBC[i][1]=1;
				expectedPieC[i]= 1;
				if(isFixedAtom(j)) {
					fixed[j]= FIXED;
					expectedPieC[j]= 1;
				}	
			  }
			  else{
				newbHtab[i][k]=1;// set single	
			    j= cHtab[i][k];
			    l= getIndex(j,i);
			    newbHtab[j][l]=1;
			    fixingFlag=true;
				fixed[i]=FIXED;
				expectedBC[i][0]=1;
				expectedBC[i][1]=0;
				expectedPieC[i]= 1;
				if(isFixedAtom(j)) {
					fixed[j]= FIXED;
					expectedPieC[j]= 1;
			    }
			  } 	
		  }		
        }  
	}
	
	/**
	 * Returns the slot of the last aromatic-bond neighbour, or -1 if there is none. The result is
	 * the same whether or not that neighbour is the only one.
	 */
	private int getAraNbInd(int i) {		
		int sum=0;
		int k=-1;
		for (int j = 0; j < cHtab[i].length; j++) {
			int m= cHtab[i][j];
			if (isArA(m)) {
				if (mol.getBond(bHtab[i][m]).getType() == MolBond.AROMATIC) {//aromatic bond
					sum++;
					k=j;
				}
			}	
		}
		if ((sum==1)) 
			return k; 
		
		return k;
	}
	
	private void setAraBonds() {
		/*
		 * bond orders are assigned to the aromatic bonds using local rules
		 * until every aromatic atom is fixed or the iteration limit is reached
		 */
		setFixableSingleAraBond();
		setFixableTerminalBond();
		setFixableDoubleAraBonds();
		int i=0;
		boolean esa = true;
		// If the local rules fixed nothing, a heuristic from setStartAtom seeds a bond so the
		// propagation below has something to extend.
		if(!fixingFlag)
	          setStartAtom();
		while (esa) {
			fixingFlag=false;
			for (int a = 0; a < atomCount; a++) {
			    boolean uatom = false;
		  	    if((fixed[a]!=FIXED)&&isArA(a)) {
				  uatom = isNbFixed(a);	
				  if(missedAra) uatom= false;
		  	    }
				if (uatom) 	setNotFixedAraBonds(a);
			}	
			esa = false;
			for (int n = 0; n < atomCount; n++) 
				if (isArA(n)&&(fixed[n]!=FIXED)) {//Not fixed aromatic atom		
					esa = true;
					break;
				}	
			if (esa) {
				if(!fixingFlag)
				  setStartAtom();	
			}	
			if (aCount == fixingCount)
				esa = false;
			i++;
			// Caps the passes at aCount+1 so the loop ends even without progress; any bonds still
			// unset then fail isBondSettingCorrect.
			if (i > aCount)
				esa = false;
		}
		DearaFailed =new int[atomCount];	
		
		i=0;
		// Each failed atom not yet in an island seeds one, so setBonds skips every bond of that
		// island and clears DEARA_FLAG.
		if(!isBondSettingCorrect()){
			i=0;
			for (int n=0;n<atomCount;n++)
			 if(isArA(n)&&DearaFailed[n]==FAILED){ 
			      if(fAraIsland[n]==UNKNOWN) setFogyIsland(n,i);
			      i++;
			}
		}
	    setBonds();
	    mol.valenceCheck();
	}

	private boolean isAraBondExist(int i,int j) {
		// Indices outside bHtab make this report no aromatic bond instead of throwing.
		try{
			if (mol.getBond(bHtab[i][j]).getType() != MolBond.AROMATIC)
			return false;	
		} catch (ArrayIndexOutOfBoundsException e) {
			     return false;
		}		
	   return true;	
	}

	/**
	 * EMPTY slots count neither as single nor double. An atom expecting {1,1} with one single and
	 * one unset bond therefore gives a=1, b=0 and fails.
	 */
	private boolean isBondSettingCorrect(){
		int a,b,v;
		boolean osb=true;
		DearaFailed =new int[atomCount];
		for (int i=0;i<atomCount;i++){
			if(!isArA(i)) continue;
			a=0;
			b=0;
			for(int j=0;j<cHtab[i].length;j++){
		      int k= cHtab[i][j];
		      if(!isArA(k)) continue;
		      if(mol.getBond(bHtab[i][k]).getType()!=MolBond.AROMATIC)
		    	  continue;
		      v=newbHtab[i][j];
		      if(v == 1) 	  a++;
		      else if(v == 2)     b++;
			}//for
			
		 if((expectedBC[i][0]!=a)||(expectedBC[i][1]!=b)) {
			 DearaFailed[i]=FAILED;
			 osb=false;
		 }
		}//for
	return osb;	
	}
	
	/**
	 * Breadth-first walk over aromatic bonds, where twins holds the distance level (0 means
	 * unvisited) and latest is the queue. The root is never queued, so at most atomCount-1 entries
	 * are filled and a -1 always remains to end the walk.
	 */
	private void setFogyIsland(int atom, int cIs) {// cIs - current island
		int aN, novus,cAtom;// atom Neighbour, distance level, current atom
		int twins[];
		int latest[];
        novus=1;
        cAtom= atom;
		boolean again=true;
		int h=0;
		int l=0;
		twins=new int[atomCount];
		latest=new int[atomCount];
		for(int n=0;n<atomCount;n++)
			    latest[n]=-1;
		for(int m=0;m<atomCount;m++)
			    twins[m]=0;
		fAraIsland[atom] = cIs;
		actPieCount+=expectedPieC[atom];// act...= actual
	    l=0;
		while ((novus < atomCount+1)&(again)) {
			if (cAtom != -1) {
				for (int j = 0; j < cHtab[cAtom].length ; j++) {
					aN = cHtab[cAtom][j];
					if ((aN < atomCount) && (aN>=0) && (twins[aN] ==0) && (aN!=atom))
					 if(isArA(aN) && !spiroArA[aN] && (mol.getBond(bHtab[aN][cAtom]).getType()== MolBond.AROMATIC)){
														twins[aN] =novus;
														latest[h]= aN;// last element is the farest
														fAraIsland[aN] = cIs;// actual island is setted
														actPieCount+=expectedPieC[aN];
														h++;
					}	
				}//for
		     }
            if (latest[l] != -1) {
				cAtom = latest[l];
				novus = twins[cAtom] + 1;
				again = true;
			} else
				again = false;
			l++;
		}//while
		return;
	}

	/**
	 * Pre-sets single bonds on N- expecting two singles, C- expecting two or three, C+ expecting
	 * three, and neutral oxide-like C expecting two.
	 */
	private boolean setMinusChgAraAtoms(){
		int atno,charge;
		boolean vege=false;
		for (int i=0;i<atomCount;i++){
		  if(!isArA(i)) continue;
		  atno= atomArray[i].getAtno();
		  charge= atomArray[i].getCharge();
		  vege=false;
		  if(charge==-1){
			if(atno==7){
			  if(expectedBC[i][0]==2){
		          setSingleOrDoubleBond(i,2,1);// set single bonds
		          if(isFixedAtom(i)) vege=true;
			  }	
			}
		    else{
			  if(atno==6){
				int j=expectedBC[i][0];
				if((j==2)||(j==3)){
		          setSingleOrDoubleBond(i,j,1);// set single bonds
		          if(isFixedAtom(i)) vege=true;
		        }
		      }
			}	  
		  }// charge==-1
		  else if(charge==1){
			    if(atno==6){
					if(expectedBC[i][0]==3) {
						setSingleOrDoubleBond(i,3,1);// set single bonds
						if(isFixedAtom(i)) vege=true;
					}		
			   }  
		  }
		  else if(charge==0){
				       if(atno==6)
				        if(isArAOxideLike(i)){
					     if(expectedBC[i][0]==2) {
						  setSingleOrDoubleBond(i,2,1);// set single bonds
						  if(isFixedAtom(i)) vege=true;
					     }
				        } 
		  }
        }
		return false;
	}
		
	/**
	 * Tries the heuristics in order and stops at the first that writes a bond. setMinusChgAraAtoms
	 * always returns false, so its single bonds are always followed by the next rule.
	 */
	private void setStartAtom() {
		if(setMinusChgAraAtoms())return;		
		if(setSimpleDBond111()) return;
	    if(setXDBBond(false)) return;
	    
		if (setFixableSingleAraBond()) return;
		if(setSimpleDBond1()) return;
	    if(setSimpleDBond11()) return;
	    if(setSimpleDBond2()) return;
	    if(setEmptyDBCrossBond()) return;
	}

	private boolean isBondedYet(int i) {
		int k;
		for (int j = 0; j < cHtab[i].length; j++) {
			k = cHtab[i][j];
			if (k < atomCount&(k>=0)){
			  if(newbHtab[i][getIndex( i,k)]!= EMPTY)
	          if(mol.getBond(bHtab[i][k]).getType()==MolBond.AROMATIC)					  
			     return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any aromatic neighbour has three or more aromatic bonds, or the atom itself has more
	 * than three.
	 */
	private boolean isCrossAraEnding(int i){
		int	nk,k;
	    nk=0;
		for (int j = 0; j < cHtab[i].length; j++) {
			k= cHtab[i][j];
			if (isArA(k))// aromatic neighbour 
				if(mol.getBond(bHtab[i][k]).getType()==MolBond.AROMATIC)
				{// aromatic bond
					if(getAraNbCount(k)>=3){
						return true;
					}else nk++;// aromatic neighbours			
				}
		}
		if(nk>3)return true;				
	  return false;
	}	
	
	/**
	 * Fills singles first, then doubles, each counting the bonds already set to that order.
	 */
	private void setNotFixedAraBonds(int i) {
		setSingleOrDoubleBond( i,expectedBC[i][0],1);
		setSingleOrDoubleBond( i,expectedBC[i][1],2);          
        if(isFixedAtom(i)){
			fixed[i]=FIXED;
			fixingFlag=true;
		    fixingCount++;
        }
	}
	
	/**
	 * Hydrogen and other non-aromatic slots count as set. For example, a ring carbon with one
	 * hydrogen and two aromatic neighbours has three slots, so one set aromatic bond already gives
	 * two. A double bond to an aromatic neighbour, or any set double bond on a carbon, qualifies
	 * at once.
	 */
	private boolean isNbFixed(int i) {
		int k,val; 
		int fixedNb;
        fixedNb=0; 
        missedAra=false;
		for (int j = 0; j < cHtab[i].length; j++) {
			k= cHtab[i][j];
		    val= newbHtab[i][j];
		  	if(val== EMPTY) continue;	
			if (val== 2) {
				missedAra= false;// no aromatic bond is missed 
				if (isArA(k))
					return true;// double bonded to aromatic	
				//else Exo-aromatic double bond
				if (atomArray[i].getAtno()== 6) return true;
			}
			if ((k< atomCount)&(k>=0))
			 if (spiroArA[k]) missedAra= true; // aromatic bond is missed 
			fixedNb++;
		}
		if(fixedNb>=2)return true;
		if ((fixedNb == 1)&(cHtab[i].length==2)) {
			return true;// when i has two neighbours and one of its bonds is set
		}
		return false;
	}
	
	private boolean isCrossBondExist(int i) {	
		int	k;
		if	(crossArA[i]==1){
            for (int j = 0; j < cHtab[i].length; j++) {
		      k= cHtab[i][j];
			    if (isArA(k)) {// aromatic neighbour 
			        if(mol.getBond(bHtab[i][k]).getType()==MolBond.AROMATIC)
			          if(crossArA[k]==1)
     				    if(newbHtab[i][j]== EMPTY)
					      return true;
			    }
		     }//for
		}	
	  return false;
	}

	private void setCrossAraAtom(int i) {
		// marks atoms having at least three aromatic bonds
		int count=0;
		for (int j = 0; j < cHtab[i].length; j++) {
			int k= cHtab[i][j];
			if (isArA(k))
				if (mol.getBond(bHtab[i][k]).getType() == MolBond.AROMATIC)
					count++;
		}
		if (count >= 3)
			crossArA[i] = 1;
	}
	
	/**
	 * Last fallback: the first unset aromatic bond between two cross atoms becomes double.
	 */
	private boolean setEmptyDBCrossBond(){
		int k,q,r;
		for (int i=0;i<atomCount;i++){
			if(crossArA[i]!=1) continue;
			for (int j = 0; j < cHtab[i].length; j++) {
				k = cHtab[i][j];
				if (isArA(k)) 		
			     if(mol.getBond(bHtab[i][k]).getType()== MolBond.AROMATIC)
  					if(crossArA[k]==1)
           				if(newbHtab[i][j]== EMPTY) {
         				newbHtab[i][j]=2;// set double	
           				r= cHtab[i][j];
           				q= getIndex(r,i);
           				newbHtab[k][q]=2;
           				return true;
           		  	}
			}
		}	
		return false;
	}
		
	private boolean setSimpleDBond1(){
		int k,q,r;
		for (int i=0;i<atomCount;i++){
			  if(!isArA(i)) continue;
			  if (!(crossArA[i]!=1)) continue; 
			  // Pairs two adjacent non-cross atoms that expect a double, have no cross aromatic
			  // neighbour and have no set aromatic bond yet. setSimpleDBond2 does the same without
			  // the cross-neighbour test.
			  if (expectedBC[i][1]==0) continue;
			  if(isNoCrossNbExist(i)) continue;
			  if(isBondedYet(i))continue;
			  for (int j = 0; j < cHtab[i].length; j++) {
					k = cHtab[i][j];
					if(!isArA(k)) continue; 
					if(mol.getBond(bHtab[i][k]).getType()!= MolBond.AROMATIC) continue;// outside aromatic ring    
					if(crossArA[k]==1)continue;
					if(expectedBC[k][1]==0) continue;
					if(isNoCrossNbExist(k))continue;
				    if(isBondedYet(k))continue;
				    newbHtab[i][j]=2;// set double	
	          		r= cHtab[i][j];
	          		q= getIndex(r,i);
	          		newbHtab[k][q]=2;
	          		return true;
			  	}
			}
				return false;
	}

	/**
	 * Finds adjacent unfixed aromatic atoms i and a whose unfixed neighbours x1 and x2 share the
	 * same fully set single-only neighbour. It then sets i=x1 and a=x2 double.
	 */
	private boolean setSimpleDBond111(){
		int a,cAtoms[];
		cAtoms=new int[2];
		for (int i=0;i<atomCount;i++){
		  if(!isArA(i)) continue;
		  if(fixed[i]==FIXED) continue;
		  for (int j = 0; j < cHtab[i].length; j++) {
			a= cHtab[i][j]; 
			if(!isArA(a)) continue;
			if(a<atomCount){
			 if(fixed[a]!=FIXED){
			 int xCom[]= getCommonX(i,a);// returns neighbor domain of x->1st neigbor x->2nd neigbor 
			 if(xCom!=null){
              // j is reused as a slot index, but the method returns right after, so the outer loop
              // never resumes with it.
              j= getIndex(i,xCom[0]);
              newbHtab[i][j]=2;
		      j= getIndex(xCom[0],i);
		      newbHtab[xCom[0]][j]=2;
              j= getIndex(a,xCom[1]);
		      newbHtab[a][j]=2;
		      j= getIndex(xCom[1],a);
		      newbHtab[xCom[1]][j]=2;
              setFixingFlag(i);
              setFixingFlag(a);
              setFixingFlag(xCom[0]);
              setFixingFlag(xCom[1]);
              return true;
			 }
			 }
			}//if ends
          }
		}	
		return false;
	}
	
    private void setFixingFlag(int a){
        if(isFixedAtom(a)) {
		   fixed[a]=FIXED;
		   fixingFlag=true;
	       fixingCount++;
	    }	
    }
	/**
	 * Keeps the last match found on each side and returns the pair only when both sides reach the
	 * same single-only atom.
	 */
	private int[] getCommonX(int a1, int a2){
		//neighbors of a1, a1:=cHtab[a2][j]; neighbor of x1:a1, neighbor of x2:a2;
		// returns x1,x2
		int gcommon=-1;
		int common1=-1;
		int a,b,r;
		int commonX[];
		commonX=new int[2];
		for (int i = 0; i < cHtab[a1].length ; i++) {
            a=cHtab[a1][i];
            if((a>=atomCount)||(a<0)) continue;
            if(fixed[a]==FIXED) continue;
            if(a==a2) continue;//mutual neighbour
            r=isFixedSingleNbExist(a);
            if(r!=-1){
            	commonX[0]=a;
            	gcommon= r;
            }   
		}	
		if(gcommon==-1) return null;
		
		for (int i = 0; i < cHtab[a2].length ; i++) {
            b=cHtab[a2][i];
            if((b>=atomCount)||(b<0)) continue;
            if(fixed[b]==FIXED) continue;
            if(b==a1) continue;//mutual neighbour
            r=isFixedSingleNbExist(b);
            if(r!=-1){
            	commonX[1]=b;
            	common1= r;
            }
		}				
		if(gcommon==common1) return commonX;
		return null;
	}
	
	/**
	 * Returns a neighbour that expects at least two single and no double bonds and has all its
	 * slots set, or -1.
	 */
	private int isFixedSingleNbExist(int i){
		int b1;
		for(int j=0;j<cHtab[i].length;j++)
			{
			 b1=cHtab[i][j];
			 if(b1<atomCount&(b1>=0)){
			   if((expectedBC[b1][0]>1)&&(expectedBC[b1][1]==0))// neighbour expecting single bonds only
						 if(isFixedAtom(b1))
						   return b1;
			 }
	    }
	  return -1;	
	} 

	/**
	 * For a cross atom with three slots, if one neighbour is fixed and one non-cross neighbour is
	 * still unfixed, the bond to the last such neighbour becomes double.
	 */
	private boolean setSimpleDBond11() {
		int b,y,j;
		int so,ok;
		for (int i=0;i<atomCount;i++){
			  if(!isArA(i)) continue;
			  
			  if(!(crossArA[i]==1)) continue; 
			  if(expectedBC[i][1]==0) continue;
			  if(cHtab[i].length==3){
			    so=0; ok=0; y=0; //fixed neighbour found, free neighbour found
			    for(j=0;j<cHtab[i].length;j++){
				  b=cHtab[i][j];
				  // Without braces the else belongs to the inner if: fixed neighbours set so, and
				  // unfixed non-cross ones set ok and y.
				  if((crossArA[b]!=1)||((crossArA[b]==1)&&(fixed[b]==FIXED)))
				     if(fixed[b]==FIXED)
		                 so=1;
				     else{
		                 ok=1;
		                 y=b;
				     }	
			    }//for		   
			    if((so==1)&(ok==1)){
			     j= getIndex(i,y);
			     newbHtab[i][j]=2;
			     j= getIndex(y,i);
			     newbHtab[y][j]=2;
			     return true;
		        }
			   }
			}
		return false;	
	}

	private boolean setSimpleDBond2() {
		int k,q,r;
		for (int i=0;i<atomCount;i++){
			  if(!isArA(i)) continue;
			  if (!(crossArA[i]!=1)) continue; 
			  if(expectedBC[i][1]==0) continue;
			  if(isBondedYet(i)) continue;
			  for (int j = 0; j < cHtab[i].length; j++) {
				k = cHtab[i][j];
				if(!isArA(k)) continue; 
				if(mol.getBond(bHtab[i][k]).getType()!= MolBond.AROMATIC) continue;// outside aromatic ring    
				if(crossArA[k]==1)continue;
				if(expectedBC[k][1]==0) continue;
				if(isBondedYet(k))continue;

				newbHtab[i][j]=2;// set double	
	          	r= cHtab[i][j];
	            q= getIndex(r,i);
	            newbHtab[k][q]=2;
	            return true;
			  }
			}	
		return false;
	}

	private boolean isNoCrossNbExist(int i){
		int k2;
		for (int j = 0; j < cHtab[i].length; j++) {
			k2=cHtab[i][j];
			if(isArA(k2)) {
			    if(mol.getBond(bHtab[i][k2]).getType()== MolBond.AROMATIC)
				   if(crossArA[k2]==1)	
					return true;
			}	
		}
		return false;
	}	
	
	/**
	 * Only non-carbon atoms are considered. The bond chosen goes to the last cross neighbour that
	 * already has a set aromatic bond.
	 */
	private boolean setXDBBond(boolean again){
		int k;
		int counter,counter2;
		counter=0;
		counter2=0;
		int w = 0;
		int ok=0,in=0,ok3=0;// selected atom, neighbour index, neighbour atom
		int fOk=-1,fIn=-1,fOk3=-1;// the same for the atom found
		boolean found=false;
		for (int i=0;i<atomCount && !found;i++){
		    if(!isArA(i)) continue;
			if(atomArray[i].getAtno()==6) continue;//non carbon		  
			if(expectedBC[i][1]==0) continue;
			if(isBondedYet(i))continue;
			if(fixed[i]== FIXED) continue;
			counter=0;
			counter2=0;
			for (int j = 0; j < cHtab[i].length; j++) {
				k = cHtab[i][j];
				if(!isArA(k)) continue;
				if(!(mol.getBond(bHtab[i][k]).getType()== MolBond.AROMATIC)) continue;
				if(!(crossArA[k]==1))continue; 							
				if(expectedBC[k][1]==0) continue;
   			    if(fixed[k]== FIXED) continue;      	 
				if(isBondedYet(k)){
					ok=i; // occupied crossneighbour	
					in=j;// neighbour index
					ok3=k;// neighbour atom					
					counter2++;
				}
				if(counter==0){			
				  ok=i; // first crossneighbour
				  in=j;// neighbour index
				  ok3=k;// neighbour atom 
			    }  
				counter++;// counts all free crossneighbours 
			}
			if(counter>=2 && counter2!=0){ // occupied crossatoms have been found
				fOk=ok;
				fOk3=ok3;
				fIn=in;
				found=true;
			}    
		}
		if(fIn!=-1){
			ok3=fOk3;
			ok=fOk;
			in=fIn;
		}
		// With again false this writes only when an atom was found, because the loop stops on that
		// atom and the counters are still its own.
		if((!again)&&(counter>=2)&&(counter2!=0)){
			newbHtab[ok][in]=2;
		   	w= getIndex(ok3,ok);
	     	newbHtab[ok3][w]=2;							
	     	return true;
		}
		if((again)&&(counter>=2)){
			newbHtab[ok][in]=2;
		   	w= getIndex(ok3,ok);
	     	newbHtab[ok3][w]=2;							
	     	return true;
		}
		return false;
	}

	private int getAraNbCount(int i) {		
		int sum=0;
		for (int j = 0; j < cHtab[i].length; j++) {
			int m= cHtab[i][j];
			if (isArA(m)) 
				if (mol.getBond(bHtab[i][m]).getType() == MolBond.AROMATIC) //aromatic bond
					sum++;
		}
		return sum;
	}

private void setSingleOrDoubleBond(int i,int b,int expec) {
		//sets b empty aromatic bonds of atom i to expec (1 single bond, 2 double bond),
		//bonds already set to expec are counted in
		int count, ck, k, k2;
		// counting aromatic bonds already set to expec
        for (int j = 0; j < cHtab[i].length; j++) {
			k2 = cHtab[i][j];
			if(isArA(k2)) {
			 if(mol.getBond(bHtab[i][k2]).getType()== MolBond.AROMATIC) {//aromatic bond
				if (newbHtab[i][j] == expec)
					b--;// bond has been set before
			 }
			}		
		}
		// After the subtraction b may be zero or below, and then nothing is written. Only EMPTY
		// slots are filled, each write is mirrored, and a neighbour is marked fixed once none of
		// its slots is EMPTY; atom i itself is not marked here.
		count = 0;
		for (int j = 0; j < cHtab[i].length; j++) {
		 if (count < b){	
		  ck = cHtab[i][j];
		  if ((ck<atomCount & ck>=0)) 
			if (isArA(ck) & (newbHtab[i][j] == EMPTY)) {
				newbHtab[i][j] = expec;// new aromatic bond value
				count++;
				k = getIndex(ck,i);    
				newbHtab[ck][k] = expec;
				if(isFixedAtom(ck))
					{fixed[ck]= FIXED;
				     fixingFlag=true;				     
				     fixingCount++;
					}
			}
		 }//if ends
		}//the second for ends
		return;
	}
		
	/**
	 * Both atoms must be bonded to each other, since getIndex falls back to slot 0 otherwise.
	 */
	private void setPreBond(int i,int j,int expec) {
		//sets bond i-j to expec
		int k, k2;
		k2 = getIndex(i,j);
		newbHtab[i][k2] = expec;
		k = getIndex(j,i);
		newbHtab[j][k] = expec;
		if(isFixedAtom(i))
			{fixed[i]= FIXED;fixingFlag=true;fixingCount++;
			}	
		if(isFixedAtom(j))
		{fixed[j]= FIXED;fixingFlag=true;fixingCount++;
	    }	
		return;
	}
	
	private boolean isNbCorrect(int i) {
		// false if the expected double bonds of the atom are already set
		int b;
		int m;
		int db = expectedBC[i][1];
        int dbCount,sbCount;
        dbCount=0;
        sbCount=0;		
		for (int j1 = 0; j1 < cHtab[i].length; j1++) {
			m = cHtab[i][j1];
			if (isArA(m)) 
				if (mol.getBond(bHtab[m][i]).getType() == MolBond.AROMATIC) {//aromatic bond
					b = newbHtab[i][j1];
					if (b == 2)
						dbCount++;
					else if(b== 1) sbCount++;
				}	
		}
		if(dbCount ==db)return false;
		return true;
	}

	private boolean isFixedAtom(int i) {
	// true if no bond of the atom is EMPTY
	int j;

	for (j = 0; j < cHtab[i].length; j++) {
			if(newbHtab[i][j]==EMPTY){
			    return false; //there is a neighbour with EMPTY status
			}
	}//for
	return true;
    }
		
	/**
	 * Returns 0 when a is not a neighbour, the same as for the first slot, so callers pass only
	 * true neighbours.
	 */
	private int getIndex(int i,int a) {
		for (int j = 0; j < cHtab[i].length; j++) {
			if (cHtab[i][j] == a) return j;
		}
		return 0;
	}

	/**
	 * True if the atom has a non-aromatic double bond to a heavy-atom neighbour; that neighbour is
	 * recorded in AraOxNb.
	 */
	private boolean isArAOxideLike(int i) {
		int k;
		for (int j = 0; j < cHtab[i].length; j++) {
			k= cHtab[i][j];
			if (k < atomCount&(k>=0)) 
			  if(!isAraBondExist(k,i))
			    if (mol.getBond(bHtab[i][k]).getType() == 2){
				    AraOxNb= k;
				    return true; 
			   }		
		}
		return false;
	}
	
	private boolean isArA(int a) {
		// returns true if atom has aromatic bond
		if (a >= atomCount)	return false;
		if (a< 0 )return false;
		if (araAtom[a] == 1)return true;		
		return false;
	}

	private void setBonds(){
		int a1,a2,newBvalue;
		MolBond bond;
		int val;
		boolean resetf=false;
		for(int i=0;i<atomCount;i++){
		  a1=i;
		  for(int j=0;j<cHtab[a1].length;j++){
			a2=cHtab[a1][j];
			// aromatic bond-aromatic neighbour		  
		    if(isArA(a2)&&isArA(a1)){
		    	// A bond is written only if neither end still carries an island index. Such an
		    	// index is left by a failed Huckel check or by a failed fill, and then the whole
		    	// result is reported as failed instead.
		    	if((fAraIsland[a2]!=UNKNOWN)||(fAraIsland[a1]!=UNKNOWN))
		                DEARA_FLAG=false;
					else{		 
		    	      val =newbHtab[a1][j];
		              if(val!=EMPTY){
			            bond= mol.getBond(bHtab[a1][a2]);
				        // 0xf | 0x3f0 clears the low ten bits of the flags, and the order 1 or 2
				        // is then written into the low four, replacing aromatic type 4 while
				        // higher flag bits are kept. Each bond is visited from both ends, and
				        // mirrored slots make both visits write the same value.
				        newBvalue= (bond.getFlags())&  (~0xf) & (~0x3f0); 
			            newBvalue|= val; // new bond value
				    	bond.setFlags(newBvalue);
			            resetf=true;
		              }
					}
		    }   
		  }//for
		}//for
		// incGrinvCCOnly is called only if some bond order was written.
		if(resetf) 
			mol.incGrinvCCOnly();
	}//void

}//end of class
