package Reg;

/**
 * Short description of a country: id, secondary id, name and code.
 * */
public final class CountryShort
{
	/** Country ID for system */
	private int countryId = -1;
	/** Secondary country ID, initially equal to the country ID */
	private int secondaryId = -1; 
	/** Country name */
	private String countryName = ""; 
	/** Country code */
	private String countryCode = "";

	/**
	 * Constructor
	 * 
	 * @param int cid
	 * @param String name
	 * @param String code
	 * */
	public CountryShort(int cid, String name, String code)
	{
		countryId = cid;
		// The secondary id starts equal to the primary. Only sec_id(int) changes it afterwards,
		// and countryId itself never changes after construction.
		secondaryId = cid;
		countryName = name;
		countryCode = code;
	}

	/**
	 * Get country name - if name is empty
	 * then return country code 
	 * 
	 * @return String countryName
	 * */
	public final String name()
	{
		// Only an exactly empty name falls back to the code. A null name is returned as null, and
		// a blank name such as " " is kept.
		return "".equals(countryName) ? countryCode : countryName;
	}
	
	/**
	 * Get country code
	 * 
	 * @return String countryCode
	 * */
	public final String code()
	{
		return countryCode;
	}
	
	/**
	 * Set country name
	 * 
	 * @return String countryName
	 * @param String name
	 * */
	public final String name(String name)
	{
		countryName = name;
		// Setting "" here makes name() return the code instead.
		return name;
	}
	
	/**
	 * Set country code
	 * 
	 * @return String countryCode
	 * @param String code
	 * */
	public final String code(String code)
	{
		countryCode = code;
		return code;
	}

	/**
	 * Get country id
	 * 
	 * @return int ID
	 * */
	public final int id()
	{
		return countryId;
	}
	
	/**
	 * Get secondary country id
	 * 
	 * @return int ID
	 * */
	public final int sec_id()
	{
		return secondaryId;
	}
	
	/**
	 * Set secondary country id
	 * 
	 * @return int ID
	 * @param int secId
	 * */
	public final int sec_id(int secId)
	{
		secondaryId = secId;
		return secondaryId;
	}
}
