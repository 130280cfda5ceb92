// Stand-in for the maker's separate core library (io.wellazo.core), which no registry serves.
package io.wellazo.core.context;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * 持有当前应用的 BeanFactory，由 Spring 注入（META-INF/spring.factories 注册）
 */
public class BeanFactoryContext implements BeanFactoryAware {

    private static BeanFactory beanFactory;

    public static BeanFactory getBeanFactory() {
        return beanFactory;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        BeanFactoryContext.beanFactory = beanFactory;
    }
}
