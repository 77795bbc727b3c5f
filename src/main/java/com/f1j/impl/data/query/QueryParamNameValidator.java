package com.f1j.impl.data.query;

import com.f1j.data.query.ParamHelper;

/**
 * Stateless singleton that tells whether a string names a query parameter, such as ":region" or
 * the ad hoc ":?region" and ":!region", rather than being a literal value.
 */
public class QueryParamNameValidator
{
   private static final QueryParamNameValidator s_instance = new QueryParamNameValidator();

   private QueryParamNameValidator()
   {
   }

   public static QueryParamNameValidator getInstance()
   {
      return s_instance;
   }

   /**
    * The name must carry the parameter prefix, and the rest be letters, digits and '_' only,
    * at least one of them.
    */
   public boolean isQueryParamNameValid(String name)
   {
      String input = name.trim();
      if (ParamHelper.isAdHocParameter(input))
         input = input.substring(2);
      else if (ParamHelper.isParameter(input))
         input = input.substring(1);
      else
         return false;

      if (input.length() == 0)
         return false;
      for (int i = 0; i < input.length(); ++i)
      {
         if (!Character.isLetterOrDigit(input.charAt(i)) && input.charAt(i) != '_')
            return false;
      }
      return true;
   }
}
