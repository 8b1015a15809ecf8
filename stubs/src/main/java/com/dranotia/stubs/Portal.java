package com.dranotia.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.util.PrefsProps;
import com.liferay.portal.kernel.util.PrefsPropsUtil;
import com.liferay.portal.model.Company;
import com.liferay.portal.service.CompanyLocalService;

/**
 * Stand-in for the Liferay portal that loads AttributesTransformer; it plays the portal's part
 * and no more. PrefsPropsUtil.getString(companyId, key) answers from each company's settings,
 * and the BeanLocator hands out a CompanyLocalService whose getCompanies() gives one company
 * for each id, in the order of the map.
 */
public class Portal {
    private static Map<Long, Map<String, String>> settings;

    /** CompanyLocalServiceUtil keeps the first service it gets, so later starts only swap settings. */
    public static void start(Map<Long, Map<String, String>> companySettings) {
        settings = companySettings;
        new PrefsPropsUtil().setPrefsProps(proxy(PrefsProps.class, (p, m, a) -> {
            if (!"getString".equals(m.getName()) || a.length != 2) {
                throw new UnsupportedOperationException(m.getName());
            }
            return settings.get(a[0]).get(a[1]);
        }));
        final CompanyLocalService companyService = proxy(CompanyLocalService.class, (p, m, a) -> {
            if (!"getCompanies".equals(m.getName()) || a != null) {
                throw new UnsupportedOperationException(m.getName());
            }
            List<Company> companies = new ArrayList<Company>();
            for (final Long id : settings.keySet()) {
                companies.add(proxy(Company.class, (c, cm, ca) -> {
                    if (!"getCompanyId".equals(cm.getName())) {
                        throw new UnsupportedOperationException(cm.getName());
                    }
                    return id;
                }));
            }
            return companies;
        });
        PortalBeanLocatorUtil.setBeanLocator(proxy(BeanLocator.class,
                (p, m, a) -> "getClassLoader".equals(m.getName()) ? Portal.class.getClassLoader() : companyService));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Portal.class.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
