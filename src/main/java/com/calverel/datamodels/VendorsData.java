/*
 * Plain bean for one vendor, set and read field by field through its accessors. The booth string
 * carries two parts joined by a caret: the booth name, then an optional NFC scan code.
 * getBoothName, hasNFCScanCode and getNFCScanCode each split it on demand. Gift alerts are held as
 * three numbered slots, each with its own date, description, time, type and length.
 */
package com.calverel.datamodels;

public class VendorsData {

    int id;
    String name;
    String booth;
    String icon;
    String products;
    String productpage;
    String raffle;
    String isscanned;

    /**
     * Kept apart from the string isscanned field; only setIsNFCScanned changes it, and it starts
     * false.
     */
    boolean isNFCScanned;

    /**
     * Slots 1 to 3 are separate fields rather than an array, so each slot has its own getter and
     * setter pair below.
     */
    String giftalertdate1,giftalertdate2,giftalertdate3;
   	String giftalertdesc1,giftalertdesc2,giftalertdesc3;
   	String giftalerttime1,giftalerttime2,giftalerttime3;
   	String giftalerttype1,giftalerttype2,giftalerttype3;
     String giftalertlength1,giftalertlength2,giftalertlength3;
    
    public String getBooth() {
		return booth;
	}

    /**
     * booth must be non-null before this is called. String.split drops trailing empty parts, so
     * "^" alone gives an empty array, and the length check then returns "". For "A12^XY" it
     * returns "A12".
     */
    public String getBoothName() {
        if (booth.split("\\^").length>0) {
            return booth.split("\\^")[0];
        }
        return "";
    }

    /**
     * True only when a non-empty part follows the first caret. "A12^XY" gives true. "A12^" splits
     * to one part, so it gives false. "A12^^XY" has an empty second part, so it also gives false.
     */
    public boolean hasNFCScanCode() {
        return booth.split("\\^").length > 1 && booth.split("\\^")[1].length() > 0;
    }

    /**
     * Returns the second part even when it is empty. "A12^^XY" returns "", which agrees with
     * hasNFCScanCode being false for the same booth.
     */
    public String getNFCScanCode() {
        if (booth.split("\\^").length>1) {
            return booth.split("\\^")[1];
        }
        return "";
    }
	public void setBooth(String booth) {
		this.booth = booth;
	}
	public String getGiftalertdate1() {
		return giftalertdate1;
	}
	public void setGiftalertdate1(String giftalertdate1) {
		this.giftalertdate1 = giftalertdate1;
	}
	public String getGiftalertdate2() {
		return giftalertdate2;
	}
	public void setGiftalertdate2(String giftalertdate2) {
		this.giftalertdate2 = giftalertdate2;
	}
	public String getGiftalertdate3() {
		return giftalertdate3;
	}
	public void setGiftalertdate3(String giftalertdate3) {
		this.giftalertdate3 = giftalertdate3;
	}
	public String getGiftalertdesc1() {
		return giftalertdesc1;
	}
	public void setGiftalertdesc1(String giftalertdesc1) {
		this.giftalertdesc1 = giftalertdesc1;
	}
	public String getGiftalertdesc2() {
		return giftalertdesc2;
	}
	public void setGiftalertdesc2(String giftalertdesc2) {
		this.giftalertdesc2 = giftalertdesc2;
	}
	public String getGiftalertdesc3() {
		return giftalertdesc3;
	}
	public void setGiftalertdesc3(String giftalertdesc3) {
		this.giftalertdesc3 = giftalertdesc3;
	}
	public String getGiftalerttime1() {
		return giftalerttime1;
	}
	public void setGiftalerttime1(String giftalerttime1) {
		this.giftalerttime1 = giftalerttime1;
	}
	public String getGiftalerttime2() {
		return giftalerttime2;
	}
	public void setGiftalerttime2(String giftalerttime2) {
		this.giftalerttime2 = giftalerttime2;
	}
	public String getGiftalerttime3() {
		return giftalerttime3;
	}
	public void setGiftalerttime3(String giftalerttime3) {
		this.giftalerttime3 = giftalerttime3;
	}
	public String getGiftalerttype1() {
		return giftalerttype1;
	}
	public void setGiftalerttype1(String giftalerttype1) {
		this.giftalerttype1 = giftalerttype1;
	}
	public String getGiftalerttype2() {
		return giftalerttype2;
	}
	public void setGiftalerttype2(String giftalerttype2) {
		this.giftalerttype2 = giftalerttype2;
	}
	public String getGiftalerttype3() {
		return giftalerttype3;
	}
	public void setGiftalerttype3(String giftalerttype3) {
		this.giftalerttype3 = giftalerttype3;
	}
	
	
	
	public String getGiftalertlength1() {
		return giftalertlength1;
	}
	public void setGiftalertlength1(String giftalertlength1) {
		this.giftalertlength1 = giftalertlength1;
	}
	public String getGiftalertlength2() {
		return giftalertlength2;
	}
	public void setGiftalertlength2(String giftalertlength2) {
		this.giftalertlength2 = giftalertlength2;
	}
	public String getGiftalertlength3() {
		return giftalertlength3;
	}
	public void setGiftalertlength3(String giftalertlength3) {
		this.giftalertlength3 = giftalertlength3;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getProducts() {
		return products;
	}
	public void setProducts(String products) {
		this.products = products;
	}
	public String getProductpage() {
		return productpage;
	}
	public void setProductpage(String productpage) {
		this.productpage = productpage;
	}
	public String getRaffle() {
		return raffle;
	}
	public void setRaffle(String raffle) {
		this.raffle = raffle;
	}
	/**
	 * This string flag is separate from the boolean isNFCScanned; neither setter changes the
	 * other.
	 */
	public String getIsscanned() {
		return isscanned;
	}
	public void setIsscanned(String isscanned) {
		this.isscanned = isscanned;
	}

    public boolean isNFCScanned() {
        return isNFCScanned;
    }

    public void setIsNFCScanned(boolean isNFCScanned) {
        this.isNFCScanned = isNFCScanned;
    }
}
