/*
 * A plain data record for one pigeon: ring number, name, gender, details, parents, four
 * grandparents, eight great-grandparents, an owner id and a picture reference, each with a getter
 * and setter. SearchPigeons builds these objects with DataSnapshot.getValue(Pigeon.class), which
 * uses the no-argument constructor and the accessors, and reads them back to fill its list rows
 * and detail dialogs. Most text fields start as the literal word "Null", which the screens treat
 * as "no value" and skip.
 */
package garralin.dexian.secretdevltd.com.garralin;

public class Pigeon {
    /**
     * Numeric id; 0 until the four-argument constructor or set_id gives it a value.
     */
    private long _id;
    /**
     * Starts as Java null, unlike most text fields; ShowPigeonDetails calls equalsIgnoreCase on
     * this one and on _gender, _father and _mother, so a record shown there needs all four set.
     */
    private String _ringNo;
    /**
     * The literal "Null" marks an empty value: the detail dialog compares against it, ignoring
     * case, and then leaves the matching view as the layout had it.
     */
    private String _name = "Null";
    private String _gender;
    private String _father;
    private String _mother;
    private String _details = "Null";

    /**
     * Grandparents, named by the parent's line and then the grandparent's sex: _fatherMother is
     * the father's mother, shown in TV_FM.
     */
    private String _fatherFather = "Null";
    private String _fatherMother = "Null";
    private String _motherFather = "Null";
    private String _motherMother = "Null";

    /**
     * Great-grandparents: the word names the parent and the two letters the next two steps, so
     * _fatherMF is the father's mother's father, shown in TV_FMF; a tap on that view looks this
     * value up as a PIGEONS key.
     */
    private String _fatherFF = "Null";
    private String _fatherFM = "Null";
    private String _fatherMF = "Null";
    private String _fatherMM = "Null";
    private String _motherFF = "Null";
    private String _motherFM = "Null";
    private String _motherMF = "Null";
    private String _motherMM = "Null";
    private String owenerUID;
    /**
     * Passed to Picasso's load as a path or URI string; only the exact, case-sensitive "Null"
     * skips loading.
     */
    private String pigeonPicture = "Null";

    /**
     * Firebase's getValue(Pigeon.class) needs this constructor; the object is then filled through
     * the setters, so any property the record lacks keeps the default above.
     */
    public Pigeon() { }

    /**
     * Sets only the core fields: all the grandparent and great-grandparent fields and
     * pigeonPicture keep "Null", and a null ring number, gender, father or mother stays null.
     */
    public Pigeon(long id, String _ringNo, String _name, String _gender, String _father, String _mother, String _details, String owenerUID) {
        this._id = id;
        this._ringNo = _ringNo;
        this._name = _name;
        this._gender = _gender;
        this._father = _father;
        this._mother = _mother;
        this._details = _details;
        this.owenerUID = owenerUID;
    }

    @Override
    public String toString() {
        // Every field, in declaration order, with text values quoted; a null field prints as null.
        return "Pigeon{" +
                "_id=" + _id +
                ", _ringNo='" + _ringNo + '\'' +
                ", _name='" + _name + '\'' +
                ", _gender='" + _gender + '\'' +
                ", _father='" + _father + '\'' +
                ", _mother='" + _mother + '\'' +
                ", _details='" + _details + '\'' +
                ", _fatherFather='" + _fatherFather + '\'' +
                ", _fatherMother='" + _fatherMother + '\'' +
                ", _motherFather='" + _motherFather + '\'' +
                ", _motherMother='" + _motherMother + '\'' +
                ", _fatherFF='" + _fatherFF + '\'' +
                ", _fatherFM='" + _fatherFM + '\'' +
                ", _fatherMF='" + _fatherMF + '\'' +
                ", _fatherMM='" + _fatherMM + '\'' +
                ", _motherFF='" + _motherFF + '\'' +
                ", _motherFM='" + _motherFM + '\'' +
                ", _motherMF='" + _motherMF + '\'' +
                ", _motherMM='" + _motherMM + '\'' +
                ", owenerUID='" + owenerUID + '\'' +
                ", pigeonPicture='" + pigeonPicture + '\'' +
                '}';
    }

    /**
     * The accessor names keep the leading underscore, so Firebase's mapping reads and writes each
     * property under that name, for example _ringNo or _fatherFather.
     */
    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String get_ringNo() {
        return _ringNo;
    }

    public void set_ringNo(String _ringNo) {
        this._ringNo = _ringNo;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_gender() {
        return _gender;
    }

    public void set_gender(String _gender) {
        this._gender = _gender;
    }

    public String get_father() {
        return _father;
    }

    public void set_father(String _father) {
        this._father = _father;
    }

    public String get_mother() {
        return _mother;
    }

    public void set_mother(String _mother) {
        this._mother = _mother;
    }

    public String get_details() {
        return _details;
    }

    public void set_details(String _details) {
        this._details = _details;
    }

    public String get_fatherFather() {
        return _fatherFather;
    }

    public void set_fatherFather(String _fatherFather) {
        this._fatherFather = _fatherFather;
    }

    public String get_fatherMother() {
        return _fatherMother;
    }

    public void set_fatherMother(String _fatherMother) {
        this._fatherMother = _fatherMother;
    }

    public String get_motherFather() {
        return _motherFather;
    }

    public void set_motherFather(String _motherFather) {
        this._motherFather = _motherFather;
    }

    public String get_motherMother() {
        return _motherMother;
    }

    public void set_motherMother(String _motherMother) {
        this._motherMother = _motherMother;
    }

    public String get_fatherFF() {
        return _fatherFF;
    }

    public void set_fatherFF(String _fatherFF) {
        this._fatherFF = _fatherFF;
    }

    public String get_fatherFM() {
        return _fatherFM;
    }

    public void set_fatherFM(String _fatherFM) {
        this._fatherFM = _fatherFM;
    }

    public String get_fatherMF() {
        return _fatherMF;
    }

    public void set_fatherMF(String _fatherMF) {
        this._fatherMF = _fatherMF;
    }

    public String get_fatherMM() {
        return _fatherMM;
    }

    public void set_fatherMM(String _fatherMM) {
        this._fatherMM = _fatherMM;
    }

    public String get_motherFF() {
        return _motherFF;
    }

    public void set_motherFF(String _motherFF) {
        this._motherFF = _motherFF;
    }

    public String get_motherFM() {
        return _motherFM;
    }

    public void set_motherFM(String _motherFM) {
        this._motherFM = _motherFM;
    }

    public String get_motherMF() {
        return _motherMF;
    }

    public void set_motherMF(String _motherMF) {
        this._motherMF = _motherMF;
    }

    public String get_motherMM() {
        return _motherMM;
    }

    public void set_motherMM(String _motherMM) {
        this._motherMM = _motherMM;
    }

    public String getOwenerUID() {
        return owenerUID;
    }

    public void setOwenerUID(String owenerUID) {
        this.owenerUID = owenerUID;
    }

    public String getPigeonPicture() {
        return pigeonPicture;
    }

    public void setPigeonPicture(String pigeonPicture) {
        this.pigeonPicture = pigeonPicture;
    }
}
