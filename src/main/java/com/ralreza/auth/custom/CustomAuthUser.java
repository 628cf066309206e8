package com.ralreza.auth.custom;

public class CustomAuthUser extends com.ralreza.auth.AuthUser {
}
