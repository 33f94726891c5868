<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>Server error</title></head><body><h1>Server error</h1><p>The page could not be shown.</p></body></html>
