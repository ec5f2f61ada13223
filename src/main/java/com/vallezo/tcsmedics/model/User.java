package com.vallezo.tcsmedics.model;

import android.content.Context;
import android.content.res.TypedArray;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.Consts;
import com.elletor.utils.FormUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * User profile. The fixed serialVersionUID keeps serialized copies readable as long as the field
 * set stays compatible.
 */
public class User implements Serializable {

	/// ----------------------------------------------
	/// --------- Instances Variables ----------------
	/// ----------------------------------------------

	private static final long serialVersionUID = -7862920846662897592L;
	private String mIdentifiant;
	private String mFirstName;
	private String mLastName;
	private String mCountry;
	private String mCity;
	private String mEmail;
	private String mJobId;
	private String mTypeId;
	private String mMedecinRPPS;
	private String mStudentUniversity;
	private String mStudentEtuId;
	private String mPassword;
	private int mSpecialityId;

	/**
	 * "surname" is stored as the first name and "name" as the last name. The password is never
	 * read from the JSON and stays null.
	 */
	public User(JSONObject user){
		this.mIdentifiant = user.optString("ID");
		this.mFirstName = user.optString("surname");
		this.mLastName = user.optString("name");
		this.mCountry = user.optString("country");
		this.mCity = user.optString("city");
		this.mEmail = user.optString("email");
		this.mJobId = user.optString("status_type_id");
		// Job "2" is the fallback when the status is null or empty, the same default as the empty
		// constructor.
		if(FormUtils.isNullOrEmpty(this.mJobId) || user.isNull("status_type_id")){
			this.mJobId = Consts.DEFAULT_STATUT_ID;
		}
		this.mTypeId = user.optString("name_title");
		this.mSpecialityId = user.optInt("specialty_id");
		this.mMedecinRPPS = user.optString("info_rpps");
		this.mStudentUniversity = user.optString("info_stud_uni");
		this.mStudentEtuId = user.optString("info_stud_num");
		// clean null values
		clearNullValues();
	}
	
	/**
	 * Android's org.json optString returns the text "null" for a JSON null, and these checks turn
	 * that text into "". The password is not covered.
	 */
	private void clearNullValues(){
		if(mIdentifiant.equals("null")){mIdentifiant="";}
		if(mFirstName.equals("null")){mFirstName="";}
		if(mLastName.equals("null")){mLastName="";}
		if(mCountry.equals("null")){mCountry="";}
		if(mCity.equals("null")){mCity="";}
		if(mEmail.equals("null")){mEmail="";}
		if(mJobId.equals("null")){mJobId="";}
		if(mTypeId.equals("null")){mTypeId="";}
		if(mMedecinRPPS.equals("null")){mMedecinRPPS="";}
		if(mStudentUniversity.equals("null")){mStudentUniversity="";}
		if(mStudentEtuId.equals("null")){mStudentEtuId="";}
	}
	

	/**
	 * Initialise un compte vide
	 * Seuls le job, le statut et la spécialité ont une valeur par défaut
	 */
	public User() {
		// The RPPS and student fields and the password are left null here, unlike the JSON
		// constructor, which leaves them as "".
		mIdentifiant = "";
		mFirstName = "";
		mLastName = "";
		mCountry = "";
		mCity = "";
		mEmail = "";
		mJobId = Consts.DEFAULT_STATUT_ID;
		mTypeId = Consts.DEFAULT_TYPE_MED;
		mSpecialityId = 1;
	}

	/// ----------------------------------------------
	/// --------- Getters & Setters ------------------
	/// ----------------------------------------------
	public String getIdentifiant() {
		return mIdentifiant;
	}

	public void setIdentifiant(String identifiant) {
		this.mIdentifiant = identifiant;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		this.mCountry = country;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getJobId() {
		return mJobId;
	}

	public void setJobId(String job) {
		this.mJobId = job;
	}

	public String getTypeId() {
		return mTypeId;
	}

	public void setTypeId(String typeId) {
		this.mTypeId = typeId;
	}

	public int getSpecialityId() {
		return mSpecialityId;
	}

	public void setSpecialityId(int specialityId) {
		this.mSpecialityId = specialityId;
	}

	public String getMedecinRPPS() {
		return mMedecinRPPS;
	}

	public void setMedecinRPPS(String medecinRPPS) {
		this.mMedecinRPPS = medecinRPPS;
	}

	public String getStudentEtuId() {
		return mStudentEtuId;
	}

	public void setStudentEtuId(String studentEtuId) {
		this.mStudentEtuId = studentEtuId;
	}

	public String getStudentUniversity() {
		return mStudentUniversity;
	}

	public void setStudentUniversity(String studentUniversity) {
		this.mStudentUniversity = studentUniversity;
	}

	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}

	/// ----------------------------------------------
	/// --------- Other Methods ----------------------
	/// ----------------------------------------------
	/**
	 * Gets the job name corresponding to the job ID
	 * @param context	context of the app
	 * @return job name as string
	 */
	public String getJob(Context context){
		// Job ids start at 2, so id "2" reads index 0 and "3" reads index 1. A non-numeric id
		// throws NumberFormatException, and an id below 2 or past the array end throws
		// ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.array_jobs)[Integer.parseInt(mJobId)-2];
	}
	
	/**
	 * Gets the statut name corresponding to the statut ID
	 * @param context	context of the app
	 * @return statut name as string
	 */
	public String getStatut(Context context){
		// Job "2" looks the type up in array_statut_id and returns the label at the same index of
		// array_statut_medical. Both arrays must stay in the same order.
		if(mJobId.equals("2")){
			String[] statutArrayId = context.getResources().getStringArray(R.array.array_statut_id);
			for(int i=0; i<statutArrayId.length; i++){
				if(statutArrayId[i].equals(mTypeId)){
					return context.getResources().getStringArray(R.array.array_statut_medical)[i];
				}
			}
			// An unmatched type gives "".
			return "";
		}
		else{
			String[] statutArrayId = context.getResources().getStringArray(R.array.array_statut_id_autre);
			for(int i=0; i<statutArrayId.length; i++){
				if(statutArrayId[i].equals(mTypeId)){
					return context.getResources().getStringArray(R.array.array_statut_id_autre)[i];
				}
			}
			return "";
		}
	}
	
	public boolean isEtudiant(){
		// Exact, case-sensitive match on the type id.
		return mTypeId.equals("Etudiant");
	}
	
	/**
	 * Gets the speciality name corresponding to the speciality ID
	 * @param context	context of the app
	 * @return speciality name as string
	 */
	public String getSpeciality(Context context){
		String[] specialties = context.getResources().getStringArray(R.array.array_specialties_sorted);
		// Ids run from 1 to length, one above their index entries. An id outside 0..length shows
		// the first sorted entry.
		if(mSpecialityId>=0 && mSpecialityId<=specialties.length){
			return specialties[getSortedSpecialityPosition(context)];
		}
		else{
			return specialties[0];
		}
	}

	/**
	 * Gets the specialty position in spinner sorted array
	 * @param context context where to get resources
	 * @return position as integer
	 */
	public int getSortedSpecialityPosition(Context context){
		// The index array holds ids one lower than mSpecialityId, stored as strings. For example,
		// entry "4" matches speciality id 5, and its position i is the index into the sorted
		// labels.
		TypedArray specialitiesArray = context.getResources().obtainTypedArray(R.array.array_specialties_index);
		for(int i=0; i<specialitiesArray.length(); i++){
			// A non-numeric entry throws NumberFormatException.
			if(Integer.valueOf(specialitiesArray.getString(i))+1 == mSpecialityId){
				specialitiesArray.recycle();
				return i;
			}
		}
		specialitiesArray.recycle();
		// No match selects position 0.
		return 0;
	}
	
	/**
	 * Gets the statut position in spinner array
	 * @param context	context of the app
	 * @return position as int
	 */
	public int getStatutPosition(Context context){
		// Always searches the medical status ids, whatever the job. An unknown type selects
		// position 0.
		String[] statutArrayId = context.getResources().getStringArray(R.array.array_statut_id);
		for(int i=0; i<statutArrayId.length; i++){
			if(statutArrayId[i].equals(mTypeId)){
				return i;
			}
		}
		return 0;
	}

}
