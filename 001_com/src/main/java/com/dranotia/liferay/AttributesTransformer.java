package com.dranotia.liferay;

import com.dranotia.userservice.User;
import com.dranotia.userservice.UserService;
import com.liferay.portal.kernel.util.PrefsPropsUtil;
import com.liferay.portal.model.Company;
import com.liferay.portal.service.CompanyLocalServiceUtil;

import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Customizes LDAP attributes into Liferay attributes. This implementation is used by setting the 
 * following LDAP portal property:
 * 
 * attributes.transformer.class=com.dranotia.liferay.AttributesTransformer
 */
public class AttributesTransformer extends com.liferay.portal.security.ldap.DefaultAttributesTransformer {

    public static final String LDAP_BASE_PROVIDER_URL = "ldap.base.provider.url";
    public static final String LDAP_SECURITY_PRINCIPAL = "ldap.security.principal";
    public static final String LDAP_SECURITY_CREDENTIALS = "ldap.security.credentials";
    public static final String LDAP_FACTORY_INITIAL = "ldap.factory.initial";
    public static final String LDAP_BASE_DN = "ldap.base.dn";
    public static final String LDAP_REFERRAL = "ldap.referral";

    /**
     * Looks up the user with the given email in the LDAP configured for each company.
     * @param userEmail Email address to look up.
     * @return The first matching user, or null if none was found.
     */
    private User lookup(String userEmail) throws Exception
    {
		/**
		 * Let's try to look up this user's screenName. 
		 */
		List<Company> companies = CompanyLocalServiceUtil.getService().getCompanies();
		/**
		 * If there are multiple companies (i.e. different mappings within LDAP) then
		 * we have to lookup the email address by going down each one.
		 */
		for(Company company:companies)
		{
	 		// A failure against one company's directory is only printed, and the loop moves on to
	 		// the next company, so one bad configuration does not stop the lookup.
	 		try
			{
				UserService userService = null;
				long companyId = company.getCompanyId();
				
				String url = PrefsPropsUtil.getString(companyId, LDAP_BASE_PROVIDER_URL);

				/**
				 * If this isn't configured in this company, skip and try next one. 
				 */
				if(url == null || url.length() < 8)
					continue;
				 
				StringBuilder sb = new StringBuilder(url);
				
				/**
				 * Make sure the provider URL ends with a '/' before appending the base DN.
				 */
				if(sb.charAt(sb.length()-1) != '/')
					sb.append('/');
				
				/** finally append ldap.base.dn **/
				sb.append(PrefsPropsUtil.getString(companyId, LDAP_BASE_DN));
				
				String principal = PrefsPropsUtil.getString(companyId, LDAP_SECURITY_PRINCIPAL),
						credentials = PrefsPropsUtil.getString(companyId, LDAP_SECURITY_CREDENTIALS);
				String providerUrl = sb.toString();
				
				// Each company gets its own UserService, since each may use different credentials
				// and URLs.
				userService = new UserService(principal, credentials, providerUrl, null);

				User lmkUser = userService.getUserByEmail(userEmail);
				
				/** Skip this company if user not found **/
				if(lmkUser == null || lmkUser.getEmail() == null || lmkUser.getEmail().length() <= 3)
					continue;
				
				return lmkUser;
			}
			catch(Exception e)
			{
				System.out.println("Just a warning: ");
				e.printStackTrace();
			}
		}
		
		// Reached when no company is configured, every lookup failed, or no directory held a
		// usable match.
		return null;
    }
    
    /**
     * Transforms or manipulates the ldap attributes before it gets to Liferay.
     * @param userAttributes Source attributes.
     * @return Modified attributes.
     */
    @Override
    public Attributes transformUser(Attributes userAttributes) {
        Attributes transformedAttributes = super.transformUser(userAttributes);
        try {
            // First, let's pull out the incoming email address and convert to lowercase.
            String userEmail = transformedAttributes.get("mail").get().toString().toLowerCase();
            System.out.println("Email: " + userEmail);
        	// The lowercased address replaces the stored one, so Liferay and the directory lookup
        	// see the same value.
        	transformedAttributes.remove("mail");
        	transformedAttributes.put("mail", userEmail);
        	
        	User user = lookup(userEmail);
        	
        	if(user != null)
        	{
        		// screenName is set only when a directory returned a user; otherwise the
        		// superclass result is kept.
        		transformedAttributes.put("screenName", user.getId());
        		System.out.println("screenName: " + user.getId());
        	} else {
        		System.out.println("Unable to find screenName for user.");
        	}
        	
        } catch (Exception e) {
            // Any failure, such as a missing mail attribute, reaches Liferay wrapped in an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        // Now, just return the transformed attributes to the calling method.
        return transformedAttributes;
    }

    /**
     * Transforms or manipulates the ldap group attributes before it gets to Liferay.
     * @param groupAttributes Source attributes.
     * @return Modified attributes.
     */
    @Override
    public Attributes transformGroup(Attributes groupAttributes) {
        // Group attributes pass through unchanged.
        return super.transformGroup(groupAttributes);
    }

}
