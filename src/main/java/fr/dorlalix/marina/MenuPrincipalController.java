/*
 * Empty controller class with no fields or methods.
 */
package fr.dorlalix.marina;

public class MenuPrincipalController {
}
