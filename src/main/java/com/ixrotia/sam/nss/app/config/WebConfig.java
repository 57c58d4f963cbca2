/*
 * Registers a CORS mapping for every path with Spring's default CORS settings, and puts one
 * WebInterceptor in front of every handler so each request passes its origin check before reaching
 * a controller.
 */
package com.ixrotia.sam.nss.app.config;

import com.ixrotia.sam.nss.app.config.interceptors.WebInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
public class WebConfig extends WebMvcConfigurerAdapter {
	@Override
	public void addCorsMappings(CorsRegistry registry) {

		registry.addMapping("/**");

	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// The interceptor is created with new rather than injected, so it loads its permit file in
		// this constructor call.
		InterceptorRegistration registration = registry.addInterceptor(new WebInterceptor());
		registration.addPathPatterns("/**");
	}
}
