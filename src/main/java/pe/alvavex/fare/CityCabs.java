/*
 * Groups cab fare entries by country and city in three collections: a list of distinct countries,
 * a map from country to its distinct cities, and a map from a composite country-and-city key to
 * that pair's fare entries. addCityCountryCab fills all three together so they stay in step. The
 * lookups then read by country, by country and city, or by city alone.
 */
package pe.alvavex.fare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityCabs implements Serializable {
	List<String> countries = new ArrayList<String>();
	HashMap<String,List<String>>cities = new HashMap<String,List<String>>();
	/**
	 * Keys join country and city with "#", so country "Peru" and city "Lima" are stored under
	 * "Peru#Lima".
	 */
	HashMap<String,List<ApproximatedFareForType>>cabTypes = new HashMap<String,List<ApproximatedFareForType>>();
	
	public List<String> getCountries() {
		return countries;
	}
	
	public void setCountries(List<String> countries) {
		this.countries = countries;
	}
	
	public HashMap<String, List<String>> getCities() {
		return cities;
	}
	
	public void setCities(HashMap<String, List<String>> cities) {
		this.cities = cities;
	}
	
	public HashMap<String, List<ApproximatedFareForType>> getCabTypes() {
		return cabTypes;
	}
	
	public void setCabTypes(HashMap<String, List<ApproximatedFareForType>> cabTypes) {
		this.cabTypes = cabTypes;
	}
	
	public void addCountry(String country){
		if(!countries.contains(country)){
			countries.add(country);
		}
	}
	
	public void addCity(String country, String city){
		// The cast to ArrayList holds for lists this class creates, so a map given to setCities
		// must also hold ArrayList values.
		ArrayList<String>cityList = (ArrayList<String>) cities.get(country);
		if(null == cityList){
			cityList= new ArrayList<String>();
			cities.put(country, cityList);
		}
		if(!cityList.contains(city)){
			cityList.add(city);
		}
	}
	
	/**
	 * Fare entries are not deduplicated the way countries and cities are, so adding the same entry
	 * twice stores it twice.
	 */
	public void addCabTypes(String country, String city, ApproximatedFareForType cabType){
		ArrayList<ApproximatedFareForType>cabTypesList = (ArrayList<ApproximatedFareForType>) cabTypes.get(country + "#" + city);
		if(null == cabTypesList){
			cabTypesList= new ArrayList<ApproximatedFareForType>();
			cabTypes.put(country + "#" + city, cabTypesList);
		}
		cabTypesList.add(cabType);
	}
	
	public void addCityCountryCab(String country, String city, ApproximatedFareForType cabType){
		addCountry(country);
		addCity(country, city);
		addCabTypes(country, city, cabType);
	}
	
	
	 /**
	  * Returns null for a country that has no cities added.
	  */
	 public List<String> getCityList(String country){
		 return (ArrayList<String>) cities.get(country);
	}
	 
	 public List<ApproximatedFareForType> getCabTypes(String country, String city){
		 return (ArrayList<ApproximatedFareForType>) cabTypes.get(country + "#" + city);
	 }

   /**
    * Builds a new flat list of every country's cities in HashMap key order, so a city name listed
    * under two countries appears twice.
    */
   public List<String> getCityList() {
	   Object[] keys = cities.keySet().toArray();
	   ArrayList<String> mainList = new ArrayList<String>();
	   for(int i = 0; i < keys.length; i++){
		   ArrayList<String> list = (ArrayList<String>) cities.get(keys[i]);
		   mainList.addAll(list);
	   }
       return mainList;
    }
	 /**
	  * Finds a country whose city list contains the name, then looks up that pair; if several
	  * countries list the same name, the last one in the HashMap's unspecified order wins.
	  */
	 public List<ApproximatedFareForType> getCabTypes(String city){
		   Object[] keys = cities.keySet().toArray();
		   String country = null;
		   for(int i = 0; i < keys.length; i++){
			   ArrayList<String> list = (ArrayList<String>) cities.get(keys[i]);
			   if(list.contains(city)){
				   country = (String)keys[i];
			   }
		   }
		   return (ArrayList<ApproximatedFareForType>) cabTypes.get(country + "#" + city);
	 }
}
