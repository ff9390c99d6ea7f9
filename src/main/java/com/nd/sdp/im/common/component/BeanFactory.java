/*
 * Spring component that receives the container's bean factory through BeanFactoryAware and passes
 * lookups by name, by type, or by both straight to it. Lookups work only after the container has
 * set the factory.
 */
package com.nd.sdp.im.common.component;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.stereotype.Component;

@Component
public class BeanFactory implements BeanFactoryAware {
    private org.springframework.beans.factory.BeanFactory factory;

    @Override
    public void setBeanFactory(org.springframework.beans.factory.BeanFactory beanFactory) throws BeansException {
        this.factory = beanFactory;
    }

    public Object getBean(String name) {
        return factory.getBean(name);
    }

    public <T> T getBean(Class<T> requiredType) {
        return factory.getBean(requiredType);
    }

    public  <T> T getBean(String name, Class<T> requiredType) {
        return factory.getBean(name, requiredType);
    }
}
